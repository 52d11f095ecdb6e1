/*
 * Collects a blood donation camp's organisation name, expected blood units and up to four photos,
 * stamps them with the current GPS position, and saves them as one encrypted record file whose
 * path is handed to the host activity. onViewCreated binds the form and starts GPS updates, and
 * each fix rewrites the latitude and longitude fields. Typing an image count builds that many
 * tappable slots. Each tap opens the camera on a temporary jpg, and onActivityResult
 * base64-encodes the photo and stores it in mst_vbd_img_info under the slot number. The Upload
 * button checks automatic time and validates the form, then createTextFile writes the JSON record,
 * encrypts it, empties the table and calls inter.addUploadFrag. openCamera and onActivityResult
 * share startTime, img_code and imageView, and other steps read the static AppContext fields.
 */
package com.galneno.vbd.camp.reg.data.ui.frags;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.vbd.camp.reg.data.ui.R;
import com.galneno.vbd.camp.reg.data.ui.datamanager.UserDataHelper;
import com.galneno.vbd.camp.reg.data.ui.inter.HomeInterface;
import com.galneno.vbd.camp.reg.data.ui.util.AppContext;
import com.galneno.vbd.camp.reg.data.ui.util.Encrypter;
import com.galneno.vbd.camp.reg.data.ui.util.ImageToBase64Con;
import com.galneno.vbd.camp.reg.data.ui.util.ScalingUtilities;
import com.galneno.vbd.camp.reg.data.ui.util.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LocationListener itself, so the GPS updates requested in onViewCreated arrive in
 * onLocationChanged below.
 */
public class GeoTagVbdCampUI extends Fragment implements LocationListener {

    private Context context;
    private HomeInterface inter;
    private EditText edtCmpOrgNm, edtCmpBldClcUnt, edtNoImages;
    /**
     * Last value parsed from the image-count field; validateDetails requires the stored row count
     * to equal it.
     */
    private int no_img = 0;
    private LinearLayout llVbdImgLayout;
    /**
     * Slot number, as text, of the slot tapped last; onActivityResult stores the photo under this
     * key.
     */
    private String img_code = null;
    /**
     * Slot view that receives the thumbnail once the camera returns.
     */
    private ImageView imageView = null;
    private LinearLayout.LayoutParams paramlinearLayout,paramrlVbdImgInner,paramImgVbd, paramTxtVbd;
    private TextView latitudeField = null, longitudeField = null;
    private LocationManager locationManager;
    /**
     * startTime is the base name of the latest temporary photo or record file; getFileName sets
     * dateImei and fileId to the same device-and-time string.
     */
    private String startTime = null, dateImei = null, fileId = null;
    boolean booImage = false;
    private Menu menu=null;


    public GeoTagVbdCampUI() {
        // Required empty public constructor
    }

    /**
     * The cast needs the host activity to implement HomeInterface, or attaching throws
     * ClassCastException; inter supplies the header views and addUploadFrag.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        inter = (HomeInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_geo_tag_vbd_camp_ui, container, false);
    }

    /**
     * Retaining the instance keeps fields such as startTime and img_code across a configuration
     * change, so a camera result that arrives after an activity restart still finds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rtdas_ui, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);


        // Set header
        inter.getHeaderTextView().setText("Geo-Tag VBD Camp");
        // The shared header image is hidden while this screen is shown.
        inter.getHeaderImageView().setVisibility(View.GONE);

        // Create storage directory
        createStoreFile();

        // Bind form views and listeners
        addFormListener();


        // Location updates
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS updates every 2000 ms with no minimum distance, so each fix refreshes the fields,
        // until onDestroyView removes them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
        // Shows the last known GPS fix at once, or the LATITUDE and LONGITUDE placeholder text
        // that validateDetails later rejects.
        setLocation();

        // With no GPS fix on record, offers the location settings screen so the user can improve
        // the fix before capturing.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
                    showSettings();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with requestLocationUpdates in onViewCreated, so no later fix writes into fields
        // of a destroyed view.
        locationManager.removeUpdates(this);
    }

    /**
     * Must run after the view exists, because every lookup goes through getView().
     */
    private void addFormListener() {

        latitudeField = getView().findViewById(R.id.txtLati);
        longitudeField = getView().findViewById(R.id.txtLong);

        edtCmpOrgNm  = getView().findViewById(R.id.edtCmpOrgNm);
        edtCmpBldClcUnt  = getView().findViewById(R.id.edtCmpBldClcUnt);
        edtNoImages = getView().findViewById(R.id.edtNoImages);
        llVbdImgLayout = getView().findViewById(R.id.llVbdImgLayout);

        edtNoImages.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text is skipped, so clearing the field, including the setText("") below,
                // leaves the slots unchanged. Example: typing 3 builds three slots, while typing 5
                // shows the toast, blanks the field and removes all slots.
                if (!edtNoImages.getText().toString().equalsIgnoreCase("")) {
                    no_img = Integer.valueOf(edtNoImages.getText().toString());
                    if (no_img>4) {
                        Toast.makeText(getActivity(), "Please Enter No of Images to be Captured not more than 4!",Toast.LENGTH_SHORT).show();
                        edtNoImages.setText("");
                        llVbdImgLayout.removeAllViews();
                    }else{
                        showImageView(no_img);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Upload runs in three stages: the time check, copying the coordinates, then validation
        // and writing.
        getView().findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // When automatic time is off, a dialog is shown and nothing else happens, so the
                // user must press Upload again after changing the setting.
                if(checkAutoDateTime()) {

                    // The coordinates go into static AppContext fields that validateDetails and
                    // createTextFile read.
                    AppContext.CAP_LATITUDE = latitudeField.getText().toString();
                    AppContext.CAP_LONGITUDE = longitudeField.getText().toString();

                    validateDetails();

                }
            }
        });

    }

    /**
     * Rebuilds the slot list for n_img photos. Each row holds a label "Image k" and a
     * 160-pixel-wide image view tagged k, counting from 1. Stored photos whose numeric img_code is
     * above n_img are deleted first. Example: lowering the count from 4 to 2 removes the rows for
     * slots 3 and 4 and keeps the rows for 1 and 2.
     */
    private void showImageView(int n_img) {

        // These four LayoutParams objects are shared by every row, so each change made inside the
        // loop applies to all rows.
        paramlinearLayout = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
        paramrlVbdImgInner = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
        paramTxtVbd = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramImgVbd = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        llVbdImgLayout.removeAllViews();
        // Photos kept for slots beyond the new number would hold the row count above it.
        UserDataHelper dbHelper = new UserDataHelper(getActivity());
        dbHelper.getWritableDatabase().delete("mst_vbd_img_info", "cast(img_code as integer) > ?",
                new String[]{String.valueOf(n_img)});
        dbHelper.close();

        for (int i = 0; i < n_img; i++) {

            try {

                final LinearLayout linearLayout = new LinearLayout(getActivity());
                paramrlVbdImgInner.setMargins(0, 10, 0, 0);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(paramrlVbdImgInner);
                linearLayout.setWeightSum(4);
                linearLayout.setPadding(0, 5, 0, 5);
                linearLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                linearLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                llVbdImgLayout.addView(linearLayout);

                final TextView txtLblImg = new TextView(getActivity());
                txtLblImg.setLayoutParams(paramTxtVbd);
                txtLblImg.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                txtLblImg.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                txtLblImg.setTextColor(Color.parseColor("#000000"));
                txtLblImg.setTextSize(16f);
                txtLblImg.setText("Image "+(i+1));
                txtLblImg.setGravity(Gravity.CENTER_VERTICAL);
                // paramTxtVbd is the same object the label was just given, so this gravity, weight
                // and margin still take effect at layout. The label's weight of 2 and the image's
                // weight of 1.5 share the row's weight sum of 4.
                paramTxtVbd.gravity = Gravity.CENTER;
                paramTxtVbd.weight = 2f;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    paramTxtVbd.setMarginStart(20);
                    paramTxtVbd.setMarginEnd(0);
                }
                linearLayout.addView(txtLblImg);

                final ImageView imgVw = new ImageView(getActivity());
                imgVw.setLayoutParams(paramImgVbd);
                imgVw.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                imgVw.getLayoutParams().width = 160;
                imgVw.setFocusable(true);
                paramImgVbd.setMargins(25, 0, 25, 0);
                imgVw.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The tag becomes img_code, the key of the photo's row in mst_vbd_img_info.
                imgVw.setTag((i+1));
                // When no drawable named img exists, getIdentifier returns 0, the view is left
                // without a drawable, and the else branch below adds the slot and makes it
                // tappable. Slots that do get a drawable are never added to the row.
                imgVw.setImageResource(getResources().getIdentifier(
                        "img",
                        "drawable",
                        getActivity().getPackageName()));

                if (imgVw.getDrawable() != null) {
                    System.out.println("Image Present.....");
                } else {
                    imgVw.setBackgroundResource(R.drawable.preview);
                    paramImgVbd.weight = 1.5f;
                    linearLayout.addView(imgVw);

                    imgVw.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            img_code = imgVw.getTag().toString();
                            openCamera(img_code, imgVw);
                        }
                    });
                }

            } catch (Exception e) {
                // Any failure stops the loop, so the slots after it are not built.
                System.out.println("Handled Exception");
                break;
            }

        }

    }

    /**
     * Each capture gets a fresh time-based name from getFileName, so every photo is written to its
     * own temporary jpg in the storage directory.
     */
    private void openCamera(String img_code, ImageView imgVw) {

        startTime = getFileName();
        AppContext.FILE_NAME = startTime;
        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(Utility.getRTDASPathsuper() + startTime + ".jpg");

        // From Android M on, a content URI from FileProvider is passed under this authority, which
        // must match a provider declared by the app; older versions get a plain file URI.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            Uri photoURI = FileProvider.getUriForFile(getActivity(),"com.galneno.vbd.camp.reg.data.ui.provider", f);
            camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }else{
            camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        }

        // Remembered so that onActivityResult knows which slot shows the thumbnail.
        imageView = imgVw;
        // TAKE_PHOTO_CODE is the only request code onActivityResult handles. The settings screen
        // opened with 0 in checkAutoDateTime returns nothing this class reads.
        startActivityForResult(camera_intent, AppContext.TAKE_PHOTO_CODE);

    }

    /**
     * A cancelled capture or any other request code changes nothing, so the slot keeps any photo
     * already stored for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == AppContext.TAKE_PHOTO_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // The full photo is decoded from the path built from startTime, and only a
                // thumbnail scaled to fit 100 by 100 is shown in the slot.
                Bitmap bitmap = BitmapFactory.decodeFile(Utility.getRTDASPathsuper() + startTime + ".jpg");
                imageView.setImageBitmap(ScalingUtilities.createScaledBitmap(bitmap, 100, 100, ScalingUtilities.ScalingLogic.FIT));

                // Compression runs before encoding, so the stored base64 is of the file as it is
                // after compressImage returns.
                ImageToBase64Con.compressImage(startTime);
                String encodedImage = ImageToBase64Con.encodeImageByPath(Utility.getRTDASPathsuper() + startTime + ".jpg");

                // Keyed by slot number, so retaking a photo for the same slot replaces its row
                // instead of adding one.
                insertVbdImg(img_code, encodedImage);

                // Once encoded, the row is the only copy of the photo, and a failure to delete the
                // jpg is ignored.
                try {
                    File f = new File(Utility.getRTDASPathsuper() + startTime + ".jpg");
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception e) {
                }

            }
        }

    }

    /**
     * Upserts by hand: getVbdCampImage tells whether a row for img_code exists, then the row is
     * inserted or updated with img_code as the key. The cursor is closed before writing, and a
     * failure only shows a toast, so the caller carries on either way.
     */
    private void insertVbdImg(String img_code, String encodedImage) {

        UserDataHelper dbHelper = new UserDataHelper(getActivity());
        ContentValues cv = new ContentValues();
        cv.put("img_code", img_code);
        cv.put("image", encodedImage);

        Cursor existing = dbHelper.getVbdCampImage(img_code);
        boolean isNew = existing.getCount()==0;
        existing.close();
        if (isNew) {
            try {
                dbHelper.insertData(cv, "mst_vbd_img_info");
                Toast.makeText(getActivity(), "Image Saved Successfully.",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(),
                        "Error To Save Image : " + e.getMessage(), Toast.LENGTH_LONG).show();

            }
        } else {
            try {
                dbHelper.updateData(cv, "mst_vbd_img_info", img_code);
                Toast.makeText(getActivity(), "Image Updated Successfully.",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(),
                        "Error To Update Image : " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }
        }
        cv.clear();
        dbHelper.close();

    }

    /**
     * Checks run in order: location, organisation name, blood units, then photos. Only the first
     * failing check shows its message. The case-insensitive match against "Latitude" catches the
     * LATITUDE placeholder that setLocation writes when there is no fix.
     */
    private void validateDetails() {

        if (!AppContext.CAP_LATITUDE.equalsIgnoreCase("Latitude")) {

            AppContext.CAP_LATITUDE = latitudeField.getText().toString();
            AppContext.CAP_LONGITUDE = longitudeField.getText().toString();

            if (edtCmpOrgNm.getText().toString().equalsIgnoreCase("")) {
                Toast.makeText(getActivity(), "Please Enter Camp Organisation Name!",Toast.LENGTH_SHORT).show();
            }
            else if(edtCmpBldClcUnt.getText().toString().equalsIgnoreCase("")){
                Toast.makeText(getActivity(), "Please Enter Camp Expected Blood Collection Units!",Toast.LENGTH_SHORT).show();
            }
            else if(no_img != getVBDImgCount()) {
                Toast.makeText(getActivity(),"Please Capture all the images of the VBD Camp!",Toast.LENGTH_SHORT).show();
            }
            else {
                createTextFile();
            }

        } else {
            showWrongLatLong();
        }
    }

    /**
     * Builds the record as JSON in a .txt file, encrypts it into a .abc file with the same base
     * name, empties the image table, then saves the path in preferences and passes it to the host.
     */
    private void createTextFile() {

        // getFileName also refreshes dateImei and fileId, which the branch below and the file_id
        // field use.
        startTime = getFileName();
        AppContext.FILE_NAME = startTime;

        String latLong = AppContext.CAP_LATITUDE + "|" + AppContext.CAP_LONGITUDE;
        String fileNameStatic = startTime;

        String imei = "------", dt="------", tm="------";

        // dateImei has the form "<deviceId>_<yyyy-MM-dd>_<HH-mm-ss>"
        if(dateImei!=null && fileNameStatic!=null) {
            // The text before the first underscore is the device id. The rest,
            // yyyy-MM-dd_HH-mm-ss, is split at its own underscore into the date for dt and the
            // time for tm.
            imei = dateImei.substring(0, dateImei.indexOf("_"));
            dt = dateImei.substring(dateImei.indexOf("_")+1, dateImei.length());
            dt = dt.substring(0, dt.indexOf("_"));
            tm = dateImei.substring(dateImei.indexOf("_")+1, dateImei.length());
            tm = tm.substring(tm.indexOf("_")+1, tm.length());
        }
        else {
            imei = AppContext.FILE_NAME.substring(0, AppContext.FILE_NAME.indexOf("_"));
            dt = AppContext.FILE_NAME.substring(AppContext.FILE_NAME.indexOf("_")+1, AppContext.FILE_NAME.length());
            dt = dt.substring(0, dt.indexOf("_"));
            tm = AppContext.FILE_NAME.substring(AppContext.FILE_NAME.indexOf("_")+1, AppContext.FILE_NAME.length());
            tm = tm.substring(tm.indexOf("_")+1, tm.length());

            fileNameStatic = AppContext.FILE_NAME;
        }

        // Keys missing from preferences give empty strings in the record.
        SharedPreferences preferences = getContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String dt_code = preferences.getString("dt_code", "");
        String dt_name = preferences.getString("dt_name","");
        String bb_code = preferences.getString("bb_code", "");
        String bb_name = preferences.getString("bb_name","");
        String user_name = preferences.getString("usr_name","");
        String user_mob = preferences.getString("usr_mob","");

        try {

            // fileNameStatic still carries the ~gc suffix from getFileName, so the files are named
            // <deviceId>_<date>_<time>~gc.txt and later .abc.
            FileWriter fWriter = new FileWriter(Utility.getRTDASPathsuper()+ fileNameStatic + ".txt");
            BufferedWriter output = new BufferedWriter(fWriter);

            JSONObject jObj	= new JSONObject();
            jObj.put("app_ver", getResources().getString(R.string.app_version));
            jObj.put("file_id", fileId);
            jObj.put("obj_dt", dt);
            jObj.put("obj_time", tm);
            jObj.put("obj_imei", imei);
            jObj.put("obj_lat_long", latLong);
            jObj.put("dt_code", dt_code);
            jObj.put("dt_name", dt_name);
            jObj.put("bb_code", bb_code);
            jObj.put("bb_name", bb_name);
            jObj.put("user_name", user_name);
            jObj.put("user_mob", user_mob);

            // checkData removes each literal //' sequence, then checkDataOpposite removes every
            // backslash; for example a\b becomes ab before Utility.checkVal sees it.
            jObj.put("vbd_camp_name", Utility.checkVal(checkDataOpposite(checkData(edtCmpOrgNm.getText().toString()))));
            jObj.put("total_unit", Utility.checkVal(checkDataOpposite(checkData(edtCmpBldClcUnt.getText().toString()))));
            jObj.put("image_index", Utility.checkVal(checkDataOpposite(checkData(edtNoImages.getText().toString()))));

            JSONArray jArry = new JSONArray();
            JSONObject jObj1 = new JSONObject();
            String[][] strArray = getVBDImgData();

            // With no stored photos, a single entry with empty index and img_b64 is written, so
            // img_details always has at least one element.
            if(strArray.length==0) {
                jObj1 = new JSONObject();
                jObj1.put("index", "");
                jObj1.put("img_b64", "");
                jArry.put(jObj1);
            }else {

                for (int i = 0; i < strArray.length; i++) {
                    jObj1 = new JSONObject();
                    jObj1.put("index", strArray[i][0]);
                    jObj1.put("img_b64", strArray[i][1]);
                    jArry.put(jObj1);
                }
            }
            jObj.put("img_details", jArry);

            // The record is one line of JSON with no trailing newline.
            output.write(jObj.toString());
            System.out.println("JSON====>>>>> : "+jObj.toString());
            output.close();

        } catch (Exception e) {
            // The images stay in the table for another try.
            System.out.println("here in exception "+e.getLocalizedMessage());
            Toast.makeText(getActivity(), "Error To Save Data : " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning here skips encryption, clearing the table and the hand-off.
            return;
        }

        // The plain .txt is deleted only after encryption returns without an exception. If it
        // throws an IOException, the .txt stays beside any partial .abc and the images stay in the
        // table.
        Encrypter enc = new Encrypter();
        try {
            // The .abc output sits beside the .txt and has the same base name.
            enc.startEncryption(Utility.getRTDASPathsuper()+ fileNameStatic + ".txt" , Utility.getRTDASPathsuper()+ fileNameStatic + ".abc", "<ENCRYPTION_KEY>");
            File f = new File(Utility.getRTDASPathsuper()+ fileNameStatic + ".txt");
            if (f.exists())
                f.delete();
        } catch (IOException e1) {
            e1.printStackTrace();
            Toast.makeText(getActivity(), "Error To Save Data : " + e1.getMessage(), Toast.LENGTH_LONG).show();
            return;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // The image table is cleared once the record file has been written.
        System.out.println("delete from mst_vbd_img_info");
        UserDataHelper dbHelper = new UserDataHelper(getActivity());
        // Clearing every row means the next camp starts with a count of zero in getVBDImgCount.
        dbHelper.deleteData("delete from mst_vbd_img_info");
        dbHelper.close();

        try {

            // The path is stored without an extension, the same base that names the .abc file, and
            // boo_image is reset to false.
            SharedPreferences shared = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean("boo_image",false);
            editor.putString("file_name", Utility.getRTDASPathsuper() + fileNameStatic );
            editor.commit();

            // Passes the same base path to the host; a failure here is only printed, and the files
            // stay written.
            inter.addUploadFrag(true,Utility.getRTDASPathsuper() + fileNameStatic , booImage);

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns one [img_code, base64] pair per row in cursor order, since the query has no ORDER
     * BY, or null if reading throws.
     */
    private String[][] getVBDImgData() {

        String query = "select img_code, image from mst_vbd_img_info";
        UserDataHelper objDbHelper = new UserDataHelper(getActivity());
        String[][] strArray = null;
        try {
            Cursor cursor = objDbHelper.getData(query);
            strArray = new String[cursor.getCount()][2];

            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    strArray[i][0] = cursor.getString(0);
                    strArray[i][1] = cursor.getString(1);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            objDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strArray;
    }

    /**
     * Counts every row in mst_vbd_img_info, which validateDetails compares with no_img.
     */
    private int getVBDImgCount() {

        String query = "select img_code, image from mst_vbd_img_info";
        UserDataHelper objDbHelper = new UserDataHelper(getActivity());
        String[][] strArray = null;
        Cursor cursor = null;
        try {
            cursor = objDbHelper.getData(query);
            strArray = new String[cursor.getCount()][1];

            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    strArray[i][0] = cursor.getString(0);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            objDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor.getCount();
    }

    /**
     * Reads Settings.Global.AUTO_TIME from API 17 on and Settings.System.AUTO_TIME before that. A
     * missing setting defaults to 0 and counts as off. Returns true only when automatic time is
     * on; otherwise it shows a dialog whose Settings button opens the date settings.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean checkAutoDateTime() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.AUTO_TIME,0)==0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
                alertDialog.setButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                        dialog.cancel();
                    }
                });
                alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();

                return false;
            } else {
                return true;
            }

        } else {
            if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AUTO_TIME,0)==0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Auto update of date and time needs to be enabled before proceeding. Please go to settings and enable the auto update of date and time.");
                alertDialog.setButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                        dialog.cancel();
                    }
                });
                alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * Fields change only once getLastKnownLocation has a GPS fix, and they take their values from
     * the location passed in.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            String latitude = String.valueOf(location.getLatitude());
            // Truncates rather than rounds, and a minus sign counts toward the 10 characters.
            // Example: 28.61393812 becomes 28.6139381.
            if (latitude.length() > 10) {
                latitude = latitude.substring(0, 10);
            }
            String longitude = String.valueOf(location.getLongitude());
            if (longitude.length() > 10) {
                longitude = longitude.substring(0, 10);
            }
            latitudeField.setText(latitude);
            longitudeField.setText(longitude);

        }

    }

    /**
     * Provider changes are ignored, so the fields keep the last coordinates shown.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Fills the fields from the last known GPS fix, cut to 10 characters as in onLocationChanged.
     * It returns false and writes the placeholder text when there is none.
     */
    private boolean setLocation() {

        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            String latitude = String.valueOf(location.getLatitude());
            if (latitude.length() > 10) {
                latitude = latitude.substring(0, 10);
            }
            String longitude = String.valueOf(location.getLongitude());
            if (longitude.length() > 10) {
                longitude = longitude.substring(0, 10);
            }
            latitudeField.setText(latitude);
            longitudeField.setText(longitude);
            return true;
        } else {
            latitudeField.setText("LATITUDE");
            longitudeField.setText("LONGITUDE");
            return false;
        }
    }

    /**
     * Settings opens the system location source screen, and Skip only closes the dialog.
     */
    private void showSettings() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.strImproveLocation));
        alertDialog.setMessage(getString(R.string.strImproveLocationMessage));
        alertDialog.setButton(getString(R.string.strSettings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        alertDialog.setButton2(getString(R.string.strSkip), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when validateDetails still sees the placeholder coordinates; OK only closes it.
     */
    private void showWrongLatLong() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.strWrongLocation));
        alertDialog.setMessage(getString(R.string.strWrongLocationMessage));
        alertDialog.setButton(getResources().getString(R.string.Strok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Makes sure the storage directory used for photos and records exists. It only warns when
     * storage is unmounted or the directory is not writable, so later writes may still fail.
     */
    private void createStoreFile() {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            Toast.makeText(getActivity(),
                    "SD Card is not mounted.  It is " + state + ".",
                    Toast.LENGTH_LONG).show();
        File file = new File(Utility.getRTDASPathsuper());
        System.out.println(Utility.getRTDASPathsuper());
        if (!file.exists())
            file.mkdirs();
        if (!file.canWrite())
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.strNoSdCard, Toast.LENGTH_LONG).show();

    }

    /**
     * Builds <deviceId>_yyyy-MM-dd_HH-mm-ss from one Calendar reading, so fileId and dateImei are
     * always equal. Names have one-second resolution, so two calls within the same second give the
     * same name. getDeviceId needs the READ_PHONE_STATE permission.
     */
    private String getFileName() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss");
        TelephonyManager manager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = manager.getDeviceId();
        fileId = deviceId + "_"
                + simpleDateFormat.format(calendar.getTime());
        dateImei = deviceId + "_"
                + simpleDateFormat.format(calendar.getTime());
        return (dateImei + "~gc");
    }

    /**
     * The regex matches two slashes followed by an apostrophe, so "it's" is unchanged while a//'b
     * becomes ab.
     */
    private String checkData(String text) {
        return text.replaceAll("//'", "");
    }

    /**
     * The regex is one escaped backslash, so every backslash in the text is removed.
     */
    private String checkDataOpposite(String text) {
        return text.replaceAll("\\\\", "");
    }

}
