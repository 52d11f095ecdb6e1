package com.galneno.vbd.camp.reg.data.ui.util;

import android.os.Environment;

/**
 * Storage path and field helpers shared by the screens.
 */
public class Utility {

    /**
     * The app's folder on external storage, ending in "/". It holds only the pending files.
     */
    public static String getRTDASPathsuper() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VBDCamp/";
    }

    /**
     * The value for a JSON field of the record: "" for null, else the text trimmed.
     */
    public static String checkVal(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }
}
