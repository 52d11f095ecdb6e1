/*
 * Runs the geo-tag screen end to end under Robolectric with a registered user. Before each test,
 * "Preferences" is seeded so launch skips registration, a fixed device id is set and external
 * storage is mounted. Tests then drive HomeUI through view ids. Helpers simulate a GPS position,
 * act as the camera by writing a JPEG at the app's expected path and returning RESULT_OK, and
 * write pending ".abc" record files. Results are read from toasts, dialogs, the image table, the
 * app folder and the folder of the local CampServer that AppDriver starts.
 */
package com.galneno.vbd.camp.reg.data.ui;

import static com.galneno.vbd.camp.reg.data.ui.AppDriver.idle;
import static com.galneno.vbd.camp.reg.data.ui.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.vbd.camp.reg.data.ui.datamanager.UserDataHelper;
import com.galneno.vbd.camp.reg.data.ui.util.AppContext;
import com.galneno.vbd.camp.reg.data.ui.util.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import campserver.CampServer;

@RunWith(RobolectricTestRunner.class)
public class GeoTagTest {

    /**
     * Returned by the shadow TelephonyManager as the device id. It begins every record file name,
     * as the name pattern checked later shows.
     */
    private static final String DEVICE_ID = "356938035643809";

    private final Context context = RuntimeEnvironment.getApplication();
    private HomeUI home;

    @Before
    public void registeredUser() throws Exception {
        // firstLaunch false plus these bank and user keys make launch open the geo-tag screen.
        // commit writes them before the activity reads them.
        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("firstLaunch", false).putString("dt_code", "D02").putString("dt_name", "Cuttack")
                .putString("bb_code", "BB0201").putString("bb_name", "SCB Medical College Blood Bank")
                .putString("usr_name", "Asha").putString("usr_mob", "9437000000").commit();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        // Mounted state so the app's folder on external storage can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots per authority for the process; each test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        home = AppDriver.launch();
    }

    @Test
    public void geoTagScreenAsksForLocationUntilGpsFix() {
        assertEquals("Geo-Tag VBD Camp", home.getHeaderTextView().getText().toString());
        // Before any position arrives, the fields show their label words.
        assertEquals("LATITUDE", text(R.id.txtLati));
        assertEquals("LONGITUDE", text(R.id.txtLong));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.strImproveLocation), shadowOf(dialog).getTitle().toString());
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Skip", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        gpsFix();
        // The longitude text -122.41941 is not -122.4194155 rounded to five places (that would be
        // -122.41942), so the display drops digits instead of rounding.
        assertEquals("22.5726459", text(R.id.txtLati));
        assertEquals("-122.41941", text(R.id.txtLong));
    }

    @Test
    public void recreatedScreenKeepsItsForm() {
        edit(R.id.edtCmpOrgNm).setText("Rotary Club");
        // recreate() runs a configuration change. The typed name must survive, and one back-stack
        // entry must remain, so the fragment is not added a second time.
        home = AppDriver.home.recreate().get();
        assertEquals("Rotary Club", text(R.id.edtCmpOrgNm));
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void numberOfImagesGivesPhotoSlots() {
        // A count of 3 builds three rows, each a label "Image n" and a clickable slot that shows
        // the preview drawable.
        edit(R.id.edtNoImages).setText("3");
        LinearLayout rows = (LinearLayout) home.findViewById(R.id.llVbdImgLayout);
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            assertEquals("Image " + (i + 1), ((TextView) row.getChildAt(0)).getText().toString());
            ImageView slot = (ImageView) row.getChildAt(1);
            assertTrue(slot.hasOnClickListeners());
            assertEquals(R.drawable.preview, shadowOf(slot.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void moreThanFourImagesIsRefused() {
        edit(R.id.edtNoImages).setText("2");
        // A count of 5 entered after 2 is refused: a toast, a cleared field, and the two earlier
        // rows removed.
        edit(R.id.edtNoImages).setText("5");
        assertEquals("Please Enter No of Images to be Captured not more than 4!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.edtNoImages));
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.llVbdImgLayout)).getChildCount());
    }

    @Test
    public void takenPhotoIsPreviewedAndStoredOncePerSlot() throws Exception {
        edit(R.id.edtNoImages).setText("1");
        ImageView slot = slot(0);
        ShadowActivity.IntentForResult camera = takePhoto(slot);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A request started from a support fragment carries the fragment's index in the high 16
        // bits, so only the low 16 bits hold the fragment's own code, 2500.
        assertEquals(2500, camera.requestCode & 0xffff);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.galneno.vbd.camp.reg.data.ui.provider", output.getAuthority());
        assertEquals("Image Saved Successfully.", ShadowToast.getTextOfLatestToast());
        BitmapDrawable preview = (BitmapDrawable) slot.getDrawable();
        // The 400x300 photo is previewed at 100x75, a quarter size with the aspect ratio kept.
        assertEquals(100, preview.getBitmap().getWidth());
        assertEquals(75, preview.getBitmap().getHeight());
        // Once stored, the temporary JPEG is deleted, so the image exists only in the table.
        assertFalse(new File(Utility.getRTDASPathsuper() + AppContext.FILE_NAME + ".jpg").exists());

        takePhoto(slot);
        // A second photo for the same slot updates its row, leaving one row whose img_code is "1"
        // for slot index 0.
        assertEquals("Image Updated Successfully.", ShadowToast.getTextOfLatestToast());
        Cursor rows = new UserDataHelper(context).getData("select img_code, image from mst_vbd_img_info");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("1", rows.getString(0));
        assertFalse(rows.getString(1).isEmpty());
    }

    @Test
    public void uploadRefusesAnIncompleteRecord() throws Exception {
        edit(R.id.edtNoImages).setText("1");
        click(R.id.btnUpload);
        // With AUTO_TIME unset, the first check to fail is automatic time. Each later click stops
        // at the next failing check, in this order: location, organisation name, units, then
        // images.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Auto update of date and time needs to be enabled"));

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        click(R.id.btnUpload);
        assertEquals(context.getString(R.string.strWrongLocation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        gpsFix();
        click(R.id.btnUpload);
        assertEquals("Please Enter Camp Organisation Name!", ShadowToast.getTextOfLatestToast());
        edit(R.id.edtCmpOrgNm).setText("Rotary Club");
        click(R.id.btnUpload);
        assertEquals("Please Enter Camp Expected Blood Collection Units!", ShadowToast.getTextOfLatestToast());
        edit(R.id.edtCmpBldClcUnt).setText("50");
        click(R.id.btnUpload);
        assertEquals("Please Capture all the images of the VBD Camp!", ShadowToast.getTextOfLatestToast());
        // A refused upload writes no file into the app folder.
        assertEquals(0, new File(Utility.getRTDASPathsuper()).list().length);
    }

    @Test
    public void uploadSendsTheEncryptedRecordToTheServer() throws Exception {
        CampServer server = AppDriver.server();
        // a photo for a second slot, then the number lowered to 1
        edit(R.id.edtNoImages).setText("2");
        // Slot index 1 gets a photo before fillRecord lowers the count to 1 and fills slot index
        // 0. The first img_details entry must then be index "1".
        takePhoto(slot(1));
        fillRecord();
        click(R.id.btnUpload);

        assertEquals("Uploading Data", home.getHeaderTextView().getText().toString());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Files Successfully Uploaded In the Server."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        String name = AppContext.FILE_NAME + ".abc";
        // The name is the device id, "_", a yyyy-MM-dd date, "_", an HH-mm-ss time, then
        // "~gc.abc".
        assertTrue(name.matches(DEVICE_ID + "_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d~gc\\.abc"));
        // After a successful upload, the pending file is gone and every image row is deleted.
        assertEquals(0, new File(Utility.getRTDASPathsuper()).list().length);
        assertEquals(0, new UserDataHelper(context).getData("select * from mst_vbd_img_info").getCount());

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Decrypting with the same algorithm and key string Encrypter uses must give the JSON
        // record, so the server holds the encrypted file.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("<ENCRYPTION_KEY>".getBytes("UTF-8"), "AES"));
        JSONObject record = new JSONObject(new String(cipher.doFinal(
                Files.readAllBytes(new File(server.folder(), name).toPath())), "UTF-8"));
        assertEquals(DEVICE_ID, record.getString("obj_imei"));
        // Latitude and longitude are joined by "|" using the same shortened texts the screen
        // shows.
        assertEquals("22.5726459|-122.41941", record.getString("obj_lat_long"));
        assertEquals("BB0201", record.getString("bb_code"));
        assertEquals("Asha", record.getString("user_name"));
        assertEquals("Rotary Club", record.getString("vbd_camp_name"));
        assertEquals("50", record.getString("total_unit"));
        assertEquals("1", record.getJSONArray("img_details").getJSONObject(0).getString("index"));
        assertFalse(record.getJSONArray("img_details").getJSONObject(0).getString("img_b64").isEmpty());

        // OK on the success dialog must bring back the geo-tag screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> "Geo-Tag VBD Camp".equals(home.getHeaderTextView().getText().toString()));
    }

    @Test
    public void recordThatCannotBeWrittenKeepsItsImages() throws Exception {
        fillRecord();
        File folder = new File(Utility.getRTDASPathsuper());
        // A plain file now has the folder's name, so writing the record fails. The app must show
        // the error toast, stay on geo-tag and keep the image row.
        assertTrue(folder.delete() && folder.createNewFile());
        click(R.id.btnUpload);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error To Save Data : "));
        assertEquals("Geo-Tag VBD Camp", home.getHeaderTextView().getText().toString());
        assertEquals(1, new UserDataHelper(context).getData("select * from mst_vbd_img_info").getCount());
    }

    @Test
    public void refusedUploadKeepsTheFile() throws Exception {
        // a record saved with an image flag is uploaded all the same
        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putBoolean("boo_image", true).commit();
        // The copy placed on the server makes it refuse this upload, which brings up the
        // strUploadFailed dialog.
        String base = pending("2026-12-01_10-00-00", true);

        home.addUploadFrag(true, base, false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && context.getString(R.string.strUploadFailed)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refused upload keeps the local record file.
        assertTrue(new File(base + ".abc").exists());
    }

    @Test
    public void uploadEndingAfterTheAppClosesIsDropped() throws Exception {
        // the uploads are held until the app is closed
        List<Runnable> uploads = new ArrayList<>();
        // Upload tasks are queued instead of run, so both finish only after the activity is
        // destroyed. The accepted file must still be deleted and the refused one kept.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        String sent = pending("2026-12-04_09-00-00", false);
        home.addUploadFrag(true, sent, false);
        idle();
        String refused = pending("2026-12-04_10-00-00", true);
        home.addUploadFrag(true, refused, false);
        idle();
        AppDriver.home.pause().stop().destroy();
        uploads.forEach(Runnable::run);
        assertFalse(new File(sent + ".abc").exists());
        assertTrue(new File(refused + ".abc").exists());
    }

    @Test
    public void uploadStatusUploadsEachPendingFile() throws Exception {
        File first = new File(Utility.getRTDASPathsuper() + DEVICE_ID + "_2026-12-02_09-00-00~gc.abc");
        File second = new File(Utility.getRTDASPathsuper() + DEVICE_ID + "_2026-12-02_11-30-00~gc.abc");
        Files.write(first.toPath(), new byte[]{4, 5, 6});
        Files.write(second.toPath(), new byte[]{7, 8, 9});

        ((Toolbar) home.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.uploadStatus, 0);
        idle();
        // Leaving geo-tag must have removed every location listener.
        assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
        // passes of the status screen pile up unrun; none uploads a file whose upload still runs
        Thread.sleep(1600);
        // Both pending files must be uploaded and removed, with nothing logged under the tag
        // checked next.
        waitFor(() -> new File(Utility.getRTDASPathsuper()).list().length == 0);
        assertTrue(ShadowLog.getLogsForTag("exception<><><><><><><<").isEmpty());
        assertEquals("Uploading Status", home.getHeaderTextView().getText().toString());
        assertTrue(text(R.id.uploadStatus).startsWith("Remaining Files : "));
        assertTrue(new File(AppDriver.server().folder(), first.getName()).exists());
        // The server must hold both files under their local names.
        assertTrue(new File(AppDriver.server().folder(), second.getName()).exists());
    }

    @Test
    public void leavingUploadStatusStopsItsRetries() throws Exception {
        File refused = new File(pending("2026-12-03_08-00-00", true) + ".abc");
        // uploadStatus(true) starts a thread whose stack names UploadingStatusUI. Destroying the
        // activity must end that thread without deleting the refused file.
        home.uploadStatus(true);
        idle();
        assertTrue(statusThreadRunning());
        AppDriver.home.pause().stop().destroy();
        waitFor(() -> !statusThreadRunning());
        assertTrue(refused.exists());
    }

    @Test
    public void backOnGeoTagWarnsOfLostData() {
        // Back on geo-tag asks for confirmation, and OK must finish the activity.
        home.onBackPressed();
        assertEquals("You will lose your data which you have entered and not saved yet!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    private static boolean statusThreadRunning() {
        // The status thread counts as running while any live thread's stack names
        // UploadingStatusUI.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.toString(stack).contains("UploadingStatusUI"));
    }

    /** Writes a pending record file (also on the server when it is to be refused) and names it in "file_name". */
    private String pending(String time, boolean onServer) throws Exception {
        // Same pattern as real record names: folder, device id, "_", time, "~gc". "file_name"
        // stores this base, and ".abc" is added for the file.
        String base = Utility.getRTDASPathsuper() + DEVICE_ID + "_" + time + "~gc";
        Files.write(new File(base + ".abc").toPath(), new byte[]{1, 2, 3});
        if (onServer) {
            Files.write(new File(AppDriver.server().folder(), new File(base).getName() + ".abc").toPath(), new byte[]{1});
        }
        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("file_name", base).commit();
        return base;
    }

    /** Auto time on, a GPS fix, the camp's name and units, and one photo in slot 1. */
    private void fillRecord() throws Exception {
        // AUTO_TIME 1 passes the upload's first check.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        gpsFix();
        edit(R.id.edtCmpOrgNm).setText("Rotary Club");
        edit(R.id.edtCmpBldClcUnt).setText("50");
        edit(R.id.edtNoImages).setText("1");
        takePhoto(slot(0));
    }

    private void gpsFix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // More decimals than the screen shows, so the display's shortening is exercised.
        location.setLatitude(22.572645912);
        location.setLongitude(-122.4194155);
        // simulateLocation hands the position to the listeners the screen registered, and idle
        // runs the work it posts.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Taps the slot and plays the camera: it writes a 400x300 photo and returns RESULT_OK. */
    private ShadowActivity.IntentForResult takePhoto(ImageView slot) throws Exception {
        slot.performClick();
        // The slot tap must have started the camera for a result. The tap also sets
        // AppContext.FILE_NAME, which the write below depends on.
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Utility.getRTDASPathsuper() + AppContext.FILE_NAME + ".jpg"));
        // Delivers RESULT_OK to the activity, which passes it on to the fragment that asked.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        return camera;
    }

    private ImageView slot(int index) {
        // Each row holds its label at child 0 and its image slot at child 1.
        return (ImageView) ((LinearLayout) ((LinearLayout) home.findViewById(R.id.llVbdImgLayout))
                .getChildAt(index)).getChildAt(1);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // Idles after the click so posted work runs before the caller's assertions.
        idle();
    }

    private EditText edit(int id) {
        return (EditText) home.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
