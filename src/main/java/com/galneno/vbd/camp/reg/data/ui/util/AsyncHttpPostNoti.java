/*
 * Posts a string map as a UTF-8 url-encoded form to the URL passed as the first execute argument
 * and keeps the reply text in retData. Unlike AsyncHttpPost, the constructor does not start the
 * task and onPostExecute does nothing. The result is therefore read through get() or getRetData.
 * The body of a 200 reply becomes the result, any other status leaves it "", and any exception
 * sets it to "neto".
 */
package com.galneno.vbd.camp.reg.data.ui.util;

import android.app.ProgressDialog;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AsyncHttpPostNoti extends AsyncTask<String, Integer, String> {

    private HashMap<String, String> mData = null; // post data
    private String retData = "";
    private ProgressDialog progressDialog = null;
    private Context con;

    public AsyncHttpPostNoti(HashMap<String, String> data, Context con) {
        super();
        mData = data;
        this.con = con;
    }

    protected void onPreExecute() {
        // we can start a progress bar here
        super.onPreExecute();
    }

    @SuppressWarnings("Unchecked")
    protected String doInBackground(String... value) {
        Log.d("Here", "doInbackground");
        HttpClient httpClient = new DefaultHttpClient();
        // value[0] is the URL. Calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here, before the try, on the background thread.
        HttpPost httpPost = new HttpPost(value[0]);
        Log.d("Here.....1", value[0]);
        try {
            // add post data
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            for (String key : mData.keySet()) {
                pairs.add(new BasicNameValuePair(key, mData.get(key)));
                Log.d("key and value", key + "=" + mData.get(key));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);

            // check 200 OK for success
            StatusLine statusline = response.getStatusLine();
            System.out.println("status code  :  " + statusline.getStatusCode());
            int status = statusline.getStatusCode();
            // Only exactly 200 counts; other 2xx codes also leave the result "".
            if (status == 200) {
                Log.d("Here.....3", "hhttp status ok");

                HttpEntity entity = response.getEntity();
                byte[] data = EntityUtils.toByteArray(entity);
                Log.d("Here.....4", data.toString());
                retData = new String(data, "UTF-8");
                Log.d("Here.....5", retData);
            } else {
                Log.d("Here.....3", "hhttp status not ok");
            }

            Log.d("Here", retData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("Here", "doInbackground......1st catch");
            // Both catches set the same marker, so callers cannot tell an encoding failure from a
            // network one.
            retData = "neto";

        } catch (Exception ex) {
            Log.d("Here", "doInbackground......2nd catch");
            retData = "neto";
        }

        return retData;
    }

    protected void onProgressUpdate(Integer... value) {
        // update progress from here
        super.onProgressUpdate(value);
        progressDialog.setProgress(value[0]);
    }

    /**
     * Written on the background thread; read it after get() returns, since get() waits for
     * doInBackground to finish.
     */
    public String getRetData() {
        return retData;
    }

    public void setRetData(String retData) {
        this.retData = retData;
    }

    /**
     * Overrides the default with nothing; the returned string reaches callers only through get().
     */
    @Override
    protected void onPostExecute(String s) {

    }
}
