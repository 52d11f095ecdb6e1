/*
 * Posts a map of strings as a UTF-8 url-encoded form on a background thread and hands the reply
 * text to onResponseReceived on the UI thread. The constructor starts the task itself, so calling
 * execute again makes AsyncTask throw IllegalStateException. The body of a 200 reply becomes the
 * result, any other status leaves it "", and any exception sets it to "network". The default
 * onResponseReceived stores the result for getRetData; ClientResponceTaker overrides it.
 */
package com.galneno.vbd.camp.reg.data.ui.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AsyncHttpPost extends AsyncTask<String, Integer, String> implements ClientResponce {

    private HashMap<String, String> mData = null; // post data
    private String retData = "";
    private Context con;
    private String urlString;

    public AsyncHttpPost(HashMap<String, String> data, Context con, String url) {
        super();
        System.out.println("inside asynhttppost");
        mData = data;
        this.con = con;
        urlString = url;
        this.execute(urlString);
    }

    protected void onPreExecute() {
        // we can start a progress bar here
        super.onPreExecute();
    }

    @SuppressWarnings("Unchecked")
    protected String doInBackground(String... value) {


        Log.d("do in back ground....", "do in background");
        HttpClient httpClient = new DefaultHttpClient();
        // Uses the URL saved by the constructor; the execute argument in value is not read.
        HttpPost httpPost = new HttpPost(urlString);
        try {
            // add post data
            List<NameValuePair> pairs = new ArrayList<>();
            // A null map throws here, and the generic catch turns that into "network".
            for (String key : mData.keySet()) {
                pairs.add(new BasicNameValuePair(key, mData.get(key)));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));

            HttpResponse response = httpClient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();
            // Non-200 statuses do not throw, so the result stays "" rather than "network".
            if (status == 200) {


                HttpEntity entity = response.getEntity();
                byte[] data = EntityUtils.toByteArray(entity);
                retData = new String(data, "UTF-8");

            }

            Log.d("Here", retData);
        } catch (UnsupportedEncodingException ex) {
            retData = "network";

        } catch (Exception e) {
            retData = "network";
        }

        return retData;
    }

    /**
     * ret and retData hold the same value here, because doInBackground returns the field.
     */
    protected void onPostExecute(String ret) {
        // here we'll get all updates when task is completed
        // update UI from this particular method

        onResponseReceived(retData);

    }

    protected void onProgressUpdate(Integer... value) {
        // update progress from here
        super.onProgressUpdate(value);
    }

    public String getRetData() {
        return retData;
    }

    public void setRetData(String retData) {
        this.retData = retData;
    }

    /**
     * Until onPostExecute runs, getRetData returns the initial "" even if the post will succeed.
     */
    public void onResponseReceived(Object result) {


        this.setRetData(result.toString());
    }
}
