/*
 * Drives the app's first screen under Robolectric through AppDriver and checks three cases. A
 * valid registration must store the chosen district, blood bank and user in the "Preferences"
 * SharedPreferences, set the GCM registered-on-server flag and append a tab-separated line to
 * registrations.txt in the server's folder. A refused one must leave those preferences empty. Back
 * must ask before exiting and empty mst_vbd_img_info. Every test starts from firstLaunch, and the
 * register helper idles after its click so the click's work runs before anything is asserted.
 */
package com.galneno.vbd.camp.reg.data.ui;

import static com.galneno.vbd.camp.reg.data.ui.AppDriver.idle;
import static com.galneno.vbd.camp.reg.data.ui.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.galneno.vbd.camp.reg.data.ui.datamanager.UserDataHelper;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    private HomeUI home;

    @Before
    public void firstLaunch() throws Exception {
        // The fixed device id is expected back as the fifth tab-separated field of the
        // registrations.txt line checked in the first test.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("864502031234567");
        home = AppDriver.launch();
        // The spinner has to hold entries before a test selects position 2 or reads it, so setup
        // waits for it to fill.
        waitFor(() -> spinner().getCount() > 0);
    }

    @Test
    public void registrationSavesTheUserAndOpensGeoTag() throws Exception {
        assertEquals("Registration", home.getHeaderTextView().getText().toString());
        assertEquals("Cuttack - SCB Medical College Blood Bank", spinner().getItemAtPosition(2));
        register("", "9437000000");
        assertEquals("Please Enter Name!", ShadowToast.getTextOfLatestToast());

        // Position 2 is "Cuttack - SCB Medical College Blood Bank", so the stored values expected
        // below are dt_name "Cuttack" with D02 and bb_name "SCB Medical College Blood Bank" with
        // BB0201.
        spinner().setSelection(2);
        register("Asha", "9437000000");
        // The header switch is polled with waitFor rather than asserted at once, since it is
        // expected only after registration finishes.
        waitFor(() -> "Geo-Tag VBD Camp".equals(home.getHeaderTextView().getText().toString()));
        assertFalse(preferences.getBoolean("firstLaunch", true));
        assertEquals("D02", preferences.getString("dt_code", ""));
        assertEquals("Cuttack", preferences.getString("dt_name", ""));
        assertEquals("BB0201", preferences.getString("bb_code", ""));
        assertEquals("SCB Medical College Blood Bank", preferences.getString("bb_name", ""));
        assertEquals("Asha", preferences.getString("usr_name", ""));
        assertEquals("9437000000", preferences.getString("usr_mob", ""));
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
        String registrations = new String(Files.readAllBytes(
                new File(AppDriver.server().folder(), "registrations.txt").toPath()), "UTF-8");
        // The line ends with the GCM registration id, which the GCMRegistrar stub builds from a
        // random UUID, so the match stops at the tab before it.
        assertTrue(registrations.contains("Asha\t9437000000\tD02\tBB0201\t864502031234567\t"));

        HomeUI secondLaunch = AppDriver.launch();
        assertEquals("Geo-Tag VBD Camp", secondLaunch.getHeaderTextView().getText().toString());
    }

    @Test
    public void refusedRegistrationSavesNothing() throws Exception {
        // A name of only spaces is not empty, so the expected result is the failure toast rather
        // than "Please Enter Name!".
        register("   ", "9437000000");
        waitFor(() -> "Registration failed! Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Registration", home.getHeaderTextView().getText().toString());
        // An empty map means no key at all was written, firstLaunch included.
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void backOnRegistrationAsksAndEmptiesTheImageTable() {
        ContentValues row = new ContentValues();
        row.put("img_code", "1");
        row.put("image", "AAAA");
        // A row is inserted first so that the final count of 0 shows the exit emptied the table,
        // not that it started empty.
        new UserDataHelper(context).insertData(row, "mst_vbd_img_info");

        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the positive button's handler finish before finishing state and the table are
        // checked.
        idle();
        assertTrue(home.isFinishing());
        assertEquals(0, new UserDataHelper(context).getData("select * from mst_vbd_img_info").getCount());
    }

    /**
     * Sets both fields and clicks Register; callers that expect asynchronous results still wait
     * with waitFor afterwards.
     */
    private void register(String name, String mobile) {
        ((EditText) home.findViewById(R.id.edtUsrName)).setText(name);
        ((EditText) home.findViewById(R.id.edtUsrMob)).setText(mobile);
        home.findViewById(R.id.btnRegister).performClick();
        idle();
    }

    private Spinner spinner() {
        return (Spinner) home.findViewById(R.id.spnBloodBank);
    }
}
