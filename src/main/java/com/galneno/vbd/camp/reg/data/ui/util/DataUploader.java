/*
 * Uploads one file as a multipart/form-data POST on a background thread and reports the outcome to
 * an UploadActionTaker. Callers set the file and URL with initValue, which returns this so execute
 * can be chained. doInBackground then runs UploadData, which streams the file and reads one line
 * of reply. It then calls uploadCompleted with the same filename string, or uploadInterrupted.
 * Both callbacks run on the background thread, not the UI thread. sendData is a separate, blocking
 * form post through AsyncHttpPostNoti.
 */
package com.galneno.vbd.camp.reg.data.ui.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class DataUploader extends AsyncTask<String, String, String> {
    private String filename = null;
    private UploadActionTaker actionTaker = null;
    boolean done;
    private String uploadingURL = null;
    int i = 0;
    String respo = "", resp = "";

    public DataUploader() {

    }

    public DataUploader(UploadActionTaker ua) {
        actionTaker = ua;
    }

    /**
     * The one-argument form uses the camp upload endpoint as the URL; both forms return this for
     * chaining.
     */
    public DataUploader initValue(String fName) {
        filename = fName;
        System.out.println("Path : " + filename);
        uploadingURL = AppContext.VBD_CAMP_UPLOAD_URL;
        return this;
    }

    public DataUploader initValue(String fName, String url) {
        filename = fName;
        uploadingURL = url;
        return this;
    }

    public void UploadData(String path) {
        System.out.println("path to our file : " + path);

        try {
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            URL url = new URL(uploadingURL);
            Log.d("url.........", url.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            Log.d("con.........", connection.toString());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary "*****" must match the markers written below: "--*****" opens the part
            // and "--*****--" closes the body.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                    + "*****");
            Log.d("connection", "after connection");

            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            Log.d("out put .......", "1.................");
            dataOutputStream.writeBytes("--" + "*****" + "\r\n");
            Log.d("out put .......", "2.................");
            // The filename field carries the path string exactly as given, directories included.
            dataOutputStream
                    .writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename="
                            + "\"" + path + "\"" + "\r\n");
            Log.d("out put .......", "3.................");

            System.out.println("Line end:" + "\r\n");
            dataOutputStream.writeBytes("\r\n");
            Log.d("out put .......", "after output stream");
            // Chunk sizes follow available(), capped at 1 MiB (1 * 1024 * 1024 = 1048576 bytes).
            // The loop stops once available() reports 0, because the next read then asks for 0
            // bytes and returns 0. An empty file writes no content bytes.
            int bytesAvailable = fileInputStream.available();
            int maxBufferSize = 1 * 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.writeBytes("--" + "*****" + "--" + "\r\n");

            // Getting the input stream sends the request and waits for the reply; only its first
            // line is read.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            resp = in.readLine();
            System.out.println("############################" + resp);
            try {
                in.close();
            } catch (IOException e) {
            }

            fileInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();
            connection.disconnect();

            System.out.println("responce is : " + resp);

            // The server answers with one of these codes when the upload fails
            if (resp.equalsIgnoreCase("Error4") || resp.equalsIgnoreCase("Error1")
                    || resp.equalsIgnoreCase("exist") || resp.equalsIgnoreCase("Error3")
                    || resp.equalsIgnoreCase("Error5") || resp.equalsIgnoreCase("Error2")) {
                done = false;
                actionTaker.uploadInterrupted();
            } else {
                // Any reply not in the error list counts as success and is kept in AppContext.RESP
                // for other code to read.
                AppContext.RESP = resp;
                done = true;
                System.out.println("FileName is : " + filename);
                // Passes back filename, the string given to initValue; UploadingUI compares it
                // with its own name.
                actionTaker.uploadCompleted(filename);
            }

        } catch (Exception e) {
            // Also reached when the file is missing or the server sends no line: readLine then
            // returns null, and the comparison above throws NullPointerException.
            Log.d("exception<><><><><><><<", e.toString());
            done = false;
            actionTaker.uploadInterrupted();
        }
    }

    /**
     * Builds an imei/gpcode form and takes the task's result with get(), which blocks the calling
     * thread. It returns the first four characters of the reply, "error" if there is none, or
     * "ERROR" if the wait is interrupted or fails. A shorter reply makes substring throw an
     * exception that is not caught here.
     */
    public synchronized String sendData(Context con, String gp) {
        String data = null;
        String res = "error";
        HashMap<String, String> hs = new HashMap<String, String>();
        hs.put("imei", AppContext.IMEI_NO);
        hs.put("gpcode", gp);
        AsyncHttpPostNoti async = new AsyncHttpPostNoti(hs, con);
        try {
            if (async.get() != null) {
                data = async.getRetData();
                Log.d("data........", data);
                res = data.substring(0, 4);
            }
            return res;
        } catch (InterruptedException e) {
            e.printStackTrace();
            res = "ERROR";
            return res;
        } catch (ExecutionException e) {
            e.printStackTrace();
            res = "ERROR";
            return res;
        }
    }

    @Override
    protected String doInBackground(String... arg0) {
        // The execute arguments are ignored and the result is always null; outcomes reach callers
        // only through the taker callbacks.
        UploadData(filename);
        return null;
    }

}
