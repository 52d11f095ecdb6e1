/*
 * Drives first-launch registration. Once the view exists, it posts the project id and password to
 * fetch the blood banks, then fills the spinner from the JSON reply. On Register it checks the
 * fields and posts the user, device id, GCM registration id and chosen bank. A "success" reply
 * stores the bank and user in "Preferences", clears firstLaunch, marks GCM registered on the
 * server and asks the host for the geo-tag screen. The host activity must implement HomeInterface,
 * and bloodBanks must keep the spinner's order, because register reads it by spinner position.
 */
package com.galneno.vbd.camp.reg.data.ui.frags;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galneno.vbd.camp.reg.data.ui.R;
import com.galneno.vbd.camp.reg.data.ui.inter.HomeInterface;
import com.galneno.vbd.camp.reg.data.ui.util.AppContext;
import com.galneno.vbd.camp.reg.data.ui.util.AsyncHttpPost;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * First-launch screen: loads the districts' blood banks from the server, then registers the user
 * with the chosen one and keeps the details in "Preferences" for the geo-tag records.
 */
public class RegistrationUI extends Fragment {

    private Context context;
    private HomeInterface inter;
    private Spinner spnBloodBank;
    private EditText edtUsrName, edtUsrMob;
    // One object per blood bank, in the spinner's order
    private JSONArray bloodBanks = new JSONArray();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // Throws ClassCastException if the hosting activity does not implement HomeInterface. The
        // activity is also kept as the context for toasts, preferences and posts.
        inter = (HomeInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_ui, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        inter.getHeaderTextView().setText("Registration");
        inter.getHeaderImageView().setVisibility(View.GONE);
        inter.setupUI(v);
        // init reads views through getView(), which only returns the view after onCreateView, so
        // it runs here and not in onAttach.
        init();
    }

    private void init() {
        spnBloodBank = getView().findViewById(R.id.spnBloodBank);
        edtUsrName = getView().findViewById(R.id.edtUsrName);
        edtUsrMob = getView().findViewById(R.id.edtUsrMob);

        getView().findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                register();
            }
        });

        loadBloodBanks();
    }

    private void loadBloodBanks() {
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("prj_id", AppContext.PRJ_ID);
        postData.put("password", AppContext.password);

        // The reply text goes to showBloodBanks, which replaces the contents of bloodBanks and the
        // spinner.
        new AsyncHttpPost(postData, context, AppContext.SYNC_DT_BB_URL) {

            @Override
            public void onResponseReceived(Object result) {
                showBloodBanks(result.toString());
            }
        };
    }

    /**
     * The reply is a JSON array of {dt_code, dt_name, bb_code, bb_name}; anything else ("network",
     * "" or an error code) leaves the list empty.
     */
    private void showBloodBanks(String result) {
        // Items are added in array order, so spinner position i labels bloodBanks element i, as
        // register requires.
        List<String> items = new ArrayList<String>();
        try {
            bloodBanks = new JSONArray(result);
            for (int i = 0; i < bloodBanks.length(); i++) {
                JSONObject bloodBank = bloodBanks.getJSONObject(i);
                items.add(bloodBank.getString("dt_name") + " - " + bloodBank.getString("bb_name"));
            }
        } catch (JSONException e) {
            // Any parse failure, such as a reply of "network" or an entry without dt_name, empties
            // bloodBanks so register refuses. The method returns before setAdapter, so the spinner
            // keeps whatever it showed before.
            bloodBanks = new JSONArray();
            Toast.makeText(context, "Could not load the Blood Bank list!", Toast.LENGTH_LONG).show();
            return;
        }
        // A reply of "[]" gives an empty spinner without a toast, and register then shows "No
        // Blood Bank loaded".
        spnBloodBank.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, items));
    }

    private void register() {
        final String usr_name = edtUsrName.getText().toString();
        final String usr_mob = edtUsrMob.getText().toString();

        // Only the exact empty string is refused, so a name made only of spaces passes.
        if (usr_name.equalsIgnoreCase("")) {
            Toast.makeText(context, "Please Enter Name!", Toast.LENGTH_SHORT).show();
        } else if (usr_mob.equalsIgnoreCase("")) {
            Toast.makeText(context, "Please Enter Mobile No!", Toast.LENGTH_SHORT).show();
        } else if (bloodBanks.length() == 0) {
            Toast.makeText(context, "No Blood Bank loaded to register with!", Toast.LENGTH_SHORT).show();
        } else {
            // The spinner position indexes bloodBanks directly, which works because both were
            // built together in showBloodBanks.
            final JSONObject bloodBank = bloodBanks.optJSONObject(spnBloodBank.getSelectedItemPosition());
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The id is kept in the shared AppContext field for later use. Reading it needs the
            // phone-state permission.
            AppContext.IMEI_NO = manager.getDeviceId();

            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("prj_id", AppContext.PRJ_ID);
            postData.put("password", AppContext.password);
            postData.put("imei", AppContext.IMEI_NO);
            // Sends whatever registration id GCM has delivered to AppContext by this time.
            postData.put("reg_id", AppContext.REG_ID);
            postData.put("dt_code", bloodBank.optString("dt_code"));
            postData.put("bb_code", bloodBank.optString("bb_code"));
            postData.put("usr_name", usr_name);
            postData.put("usr_mob", usr_mob);

            new AsyncHttpPost(postData, context, AppContext.USER_REG_URL) {

                @Override
                public void onResponseReceived(Object result) {
                    // The reply is trimmed and compared without case, so "Success\n" counts while
                    // any other word fails.
                    if (result.toString().trim().equalsIgnoreCase("success")) {
                        // These are the same keys GeoTagTest seeds, with firstLaunch false, to
                        // start the app past this screen.
                        SharedPreferences.Editor editor = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                        editor.putString("dt_code", bloodBank.optString("dt_code"));
                        editor.putString("dt_name", bloodBank.optString("dt_name"));
                        editor.putString("bb_code", bloodBank.optString("bb_code"));
                        editor.putString("bb_name", bloodBank.optString("bb_name"));
                        editor.putString("usr_name", usr_name);
                        editor.putString("usr_mob", usr_mob);
                        editor.putBoolean("firstLaunch", false);
                        // commit writes synchronously, so the details are saved before the geo-tag
                        // screen is requested.
                        editor.commit();
                        GCMRegistrar.setRegisteredOnServer(context, true);
                        inter.addGeoTagVbdCampFrag(false);
                    } else {
                        // On any other reply nothing is stored and firstLaunch stays unchanged, so
                        // the user can tap Register again.
                        Toast.makeText(context, "Registration failed! Please try again.", Toast.LENGTH_LONG).show();
                    }
                }
            };
        }
    }
}
