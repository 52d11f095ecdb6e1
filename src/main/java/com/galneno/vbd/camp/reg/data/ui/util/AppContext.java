/*
 * Process-wide static state shared by the screens and upload helpers: values captured at runtime,
 * server endpoints and fixed constants. Any class can read or overwrite the mutable fields.
 */
package com.galneno.vbd.camp.reg.data.ui.util;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class AppContext {
    public static String FILE_NAME = "";
    public static String IMEI_NO = "";
    public static String REG_ID = "";
    public static String CAP_LATITUDE = "";
    public static String CAP_LONGITUDE = "";
    public static String RESP = "";

    /**
     * Read once, when the class loads, from the vbdcamp.url system property. Each endpoint below
     * appends a path to it, so the base must end with a slash.
     */
    public static final String URL_SYSTEM = System.getProperty("vbdcamp.url", "https://vbdcamp.example/jsi/");
    public static final String VBD_CAMP_UPLOAD_URL = AppContext.URL_SYSTEM + "mobile/mobile.VbdCamp";
    public static final String SYNC_DT_BB_URL = AppContext.URL_SYSTEM + "mobile/dtbb.populate";
    public static final String USER_REG_URL = AppContext.URL_SYSTEM + "mobile/vbdCamp.regInfo";
    public static final String PRJ_ID = "YOUR_PROJECT_ID";
    public static final String password = "YOUR_PASSWORD";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final int TAKE_PHOTO_CODE = 2500;
    /**
     * Cleared by the upload screen each time it returns to the geo-tag screen.
     */
    public static List<String> lstFile = new ArrayList<>();

}
