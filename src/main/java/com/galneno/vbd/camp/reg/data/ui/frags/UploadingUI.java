/*
 * Uploads the record file saved by the previous screen and reports the outcome. init reads
 * file_name and boo_image from the "Preferences" shared preferences, then uploadFiles shows a
 * progress dialog and starts a DataUploader with this fragment as its taker. DataUploader answers
 * through uploadCompleted or uploadInterrupted. On success the .abc and .jpg files are deleted.
 * Both outcomes show an alert whose OK button clears AppContext.lstFile and the captured
 * coordinates, then moves to the geo-tag fragment through HomeInterface. Cancelling the progress
 * dialog moves to the same screen without stopping the upload.
 */
package com.galneno.vbd.camp.reg.data.ui.frags;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galneno.vbd.camp.reg.data.ui.R;
import com.galneno.vbd.camp.reg.data.ui.inter.HomeInterface;
import com.galneno.vbd.camp.reg.data.ui.util.AppContext;
import com.galneno.vbd.camp.reg.data.ui.util.DataUploader;
import com.galneno.vbd.camp.reg.data.ui.util.UploadActionTaker;

import java.io.File;

public class UploadingUI extends Fragment implements UploadActionTaker {

    private Context context;
    private HomeInterface inter;
    /**
     * Base name of the record as stored in preferences; ".abc" and ".jpg" are appended to it to
     * name the data and image files.
     */
    private String fileName = "";
    /**
     * Read from preferences and logged; the upload below does not depend on it.
     */
    private boolean hasImage = false;

    private ProgressDialog progressDialog = null;
    private boolean imageUploaded = false;
    private boolean dataUploaded = false;
    private int listSize = 0;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // The host activity must implement HomeInterface, or this cast throws ClassCastException
        // while the fragment attaches.
        inter = (HomeInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uploading_ui,
                container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        inter.getHeaderTextView().setText("Uploading Data");
        init();
    }

    private void init() {
        // Both keys are read from the same private preferences file; missing keys give "" and
        // false.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        fileName = sharedPreferences.getString("file_name", "");
        hasImage = sharedPreferences.getBoolean("boo_image", false);
        System.out.println("Uploading :: " + fileName + " ::: Img Status :::: " + hasImage);
        uploadFiles();
    }

    private void uploadFiles() {  //upload starts or display progress
        // Indeterminate dialog (last argument true); it stays up until a callback dismisses it or
        // the user cancels it.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.strUploading), true);

        // The record file carries its images, so it is uploaded whether or not hasImage is set.
        new DataUploader(this).initValue(fileName + ".abc", AppContext.VBD_CAMP_UPLOAD_URL).execute();
        progressDialog.setCanceledOnTouchOutside(false);
        // The back button cancels the dialog, but taps outside it do not.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling leaves the screen without stopping the DataUploader, so its callback
                // can still arrive later and delete the files. Only lstFile is cleared here; the
                // coordinates are kept.
                try {
                    Toast.makeText(getActivity(), R.string.strSavingToSd,
                            Toast.LENGTH_LONG).show();
                    AppContext.lstFile.clear();
                    inter.addGeoTagVbdCampFrag(true);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void uploadCompleted(String path) {
        // DataUploader passes back the same string it was given, fileName + ".abc", so this
        // matches, ignoring case. A path for any other file leaves dataUploaded false and nothing
        // happens.
        if (path.endsWith(".abc")) {
            if (path.equalsIgnoreCase(fileName + ".abc")) {
                dataUploaded = true;
            }
        }

        if (dataUploaded) {
            // Reset at once so the flag cannot carry over into a later callback.
            dataUploaded = false;
            try {
                // Both names come from fileName, not from path; a missing .jpg makes delete return
                // false rather than throw.
                File objFile = new File(fileName + ".abc");
                File fileImg = new File(fileName + ".jpg");
                objFile.delete();
                fileImg.delete();
            } catch (Exception e) {
            }

            progressDialog.dismiss();
            // DataUploader calls this from its background thread, so the dialog is built on the UI
            // thread. Once the activity is gone there is no screen to tell.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {

                        // getActivity and getResources are called again inside the try, so a
                        // failure while building the alert is only printed.
                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                .create();
                        alert.setCanceledOnTouchOutside(false);
                        alert.setTitle(getResources().getString(
                                R.string.strInformation));
                        alert.setMessage("Files Successfully Uploaded In the Server.");

                        alert.setButton(getResources().getString(R.string.Strok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                        // Clears the file list and captured coordinates so the
                                        // next geo-tag capture starts empty.
                                        inter.addGeoTagVbdCampFrag(true);
                                        AppContext.lstFile.clear();
                                        AppContext.CAP_LATITUDE = "";
                                        AppContext.CAP_LONGITUDE = "";
                                    }
                                });
                        alert.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void uploadInterrupted() {
        // Reached from the background thread on a server error code or any exception. The files
        // are not deleted here. Once the activity is gone there is no screen to tell.
        progressDialog.dismiss();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.setTitle(getResources().getString(
                            R.string.strInformation));
                    alert.setMessage(getString(R.string.strUploadFailed));

                    alert.setButton(getResources().getString(R.string.Strok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The failed record's files stay on storage; only the
                                    // in-memory list and coordinates are reset before leaving.
                                    AppContext.lstFile.clear();
                                    AppContext.CAP_LATITUDE = "";
                                    AppContext.CAP_LONGITUDE = "";
                                    dialog.cancel();
                                    inter.addGeoTagVbdCampFrag(true);
                                }
                            });
                    alert.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
