package com.galneno.vbd.camp.reg.data.ui.frags;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galneno.vbd.camp.reg.data.ui.R;
import com.galneno.vbd.camp.reg.data.ui.inter.HomeInterface;
import com.galneno.vbd.camp.reg.data.ui.util.AppContext;
import com.galneno.vbd.camp.reg.data.ui.util.DataUploader;
import com.galneno.vbd.camp.reg.data.ui.util.UploadActionTaker;
import com.galneno.vbd.camp.reg.data.ui.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen that keeps retrying pending uploads from the shared directory and shows how many remain.
 * It receives DataUploader callbacks itself.
 */
public class UploadingStatusUI extends Fragment implements UploadActionTaker {

    private Context context;
    private HomeInterface inter;
    int filesCount;

    private TextView uploadStatus = null;
    private Menu menu = null;
    private Thread counterThread = null;
    // Uploads started by uploadPrevFiles that have not called back yet
    private final AtomicInteger uploadsRunning = new AtomicInteger();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // The host activity must implement HomeInterface, otherwise this cast throws
        // ClassCastException on attach.
        inter = (HomeInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uploading_status_ui,
                container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rtdas_ui, menu);
        this.menu = menu;
        // Hides the upload-status menu item while this screen is showing.
        menu.findItem(R.id.uploadStatus).setVisible(false);
        getActivity().invalidateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        inter.getHeaderTextView().setText("Uploading Status");
        inter.getHeaderImageView().setVisibility(View.GONE);
        init();
    }

    private void init() {
        uploadStatus = getView().findViewById(R.id.uploadStatus);
        filesCount = getFileCounter();
        // Polls the pending files, retrying uploads and refreshing the remaining count
        counterThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop ends once the directory holds no files, or when onDestroyView interrupts
                // it. Each pass posts to the UI thread, so uploadPrevFiles runs there about every
                // half second, and an .abc file still present once the last uploads have called
                // back is uploaded again.
                while (getFileCounter() > 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    uploadStatus.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            uploadPrevFiles();
                            uploadStatus.setText(String.format("%s%d", getResources().getString(R.string.RemainingFiles), getFileCounter()));
                        }
                    });

                }

            }
        });
        counterThread.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        counterThread.interrupt();
    }


    /**
     * Deletes files matching "raw" or ".jpg" and starts an upload for each ".abc" file, unless
     * uploads it started before are still running; uploadCompleted deletes that file when the
     * upload succeeds. The checks run in this order, so a name containing both "raw" and ".abc" is
     * deleted, not uploaded. Matching is on the directory path plus the name. Any exception,
     * including a missing directory, is swallowed.
     */
    private void uploadPrevFiles() {
        if (uploadsRunning.get() > 0) {
            return;
        }
        try {
            final File[] lstFiles = new File(Utility.getRTDASPathsuper()).listFiles();
            for (int i = 0; i < lstFiles.length; i++) {
                if ((Utility.getRTDASPathsuper() + lstFiles[i].getName()).contains("raw")) {
                    lstFiles[i].delete();
                } else if ((Utility.getRTDASPathsuper() + lstFiles[i].getName()).contains(".abc")) {
                    uploadsRunning.incrementAndGet();
                    new DataUploader(this).initValue(Utility.getRTDASPathsuper() + lstFiles[i].getName(), AppContext.VBD_CAMP_UPLOAD_URL).execute();
                } else if ((Utility.getRTDASPathsuper() + lstFiles[i].getName()).contains(".jpg")) {
                    System.out.println("DELETE_JPG_FILES_FROM_BACKEND :: " + lstFiles[i].getName());
                    lstFiles[i].delete();
                }
            }

        } catch (Exception e) {
        }
    }

    // Counts distinct file names (without extension) in the pending directory
    private int getFileCounter() {
        // Files that share a base name count once: "a.abc" and "a.jpg" give 1. A name without a
        // dot counts whole. A missing directory gives 0.
        List<String> baseNames = new ArrayList<String>();
        try {
            final File[] lstFiles = new File(Utility.getRTDASPathsuper()).listFiles();
            for (int i = 0; i < lstFiles.length; i++) {
                String name = lstFiles[i].getName();
                String base = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
                if (!baseNames.contains(base)) {
                    baseNames.add(base);
                }
            }

        } catch (Exception e) {
        }
        return baseNames.size();
    }

    @Override
    public void uploadCompleted(String path) {
        // The path here is the one given to initValue, directory plus name, so the uploaded file
        // itself is removed.
        new File(path).delete();
        uploadsRunning.decrementAndGet();
    }

    @Override
    public void uploadInterrupted() {
        uploadsRunning.decrementAndGet();
    }
}
