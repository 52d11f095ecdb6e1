package com.galneno.vbd.camp.reg.data.ui.util;

/**
 * Callback for DataUploader. Both methods are called on the uploader's background thread.
 */
public interface UploadActionTaker {

    void uploadCompleted(String path);

    void uploadInterrupted();
}
