/*
 * Hosts the app's screens (registration, geo-tagging, uploading and upload status) as fragments
 * swapped one at a time into home_frag_container. Through HomeInterface it gives those screens
 * navigation, header views and keyboard handling. Each add method first removes any fragment
 * holding its tag, then replaces the container's content with a fresh instance under that tag,
 * optionally recording the step on the back stack. The get and remove helpers find screens again
 * by the same tags. A fresh start picks the first screen from the "firstLaunch" preference, which
 * this class reads but never writes. Back presses on the registration or geo-tag screen ask for
 * confirmation before the activity finishes.
 */
package com.galneno.vbd.camp.reg.data.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.vbd.camp.reg.data.ui.datamanager.UserDataHelper;
import com.galneno.vbd.camp.reg.data.ui.frags.GeoTagVbdCampUI;
import com.galneno.vbd.camp.reg.data.ui.frags.RegistrationUI;
import com.galneno.vbd.camp.reg.data.ui.frags.UploadingStatusUI;
import com.galneno.vbd.camp.reg.data.ui.frags.UploadingUI;
import com.galneno.vbd.camp.reg.data.ui.inter.HomeInterface;

public class HomeUI extends AppCompatActivity implements HomeInterface {

    private static final String SELECTED_ITEM_POSITION = "ItemPosition";
    /**
     * Fragment tags: each add method stores its screen under one of these, and every lookup casts
     * the result to that screen's class, so a tag must stay tied to a single fragment type.
     */
    private static final String REGISTRATION_FRAG = "REGISTRATION_FRAG";
    private static final String GEO_TAG_VBD_CAMP = "GEO_TAG_VBD_CAMP";
    private static final String UPLOADING_FRAG = "UPLOADING_FRAG";
    private static final String UPLOADING_STAT_FRAG = "UPLOADING_STAT_FRAG";

    /**
     * Carried across recreation under SELECTED_ITEM_POSITION; a fresh activity starts with 0.
     */
    private int mPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_ui);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        // The toolbar becomes the action bar so the menu from onCreateOptionsMenu, including the
        // uploadStatus item, is shown on it.
        setSupportActionBar(toolbar);

        // On first launch registration is shown without a back stack entry; otherwise the geo-tag
        // screen is shown and its transaction goes onto the back stack. A recreated activity gets
        // its screens back from the fragment manager.
        if (savedInstanceState == null) {
            if (firstLaunch()) {
                addRegistrationFrag(false);
            } else {
                addGeoTagVbdCampFrag(true);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_ITEM_POSITION, mPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The system calls this only with a saved bundle, so no null check is needed; a missing
        // key yields 0.
        mPosition = savedInstanceState.getInt(SELECTED_ITEM_POSITION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.blank_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
           case R.id.uploadStatus:
                // Opens the status screen with a back stack entry, so goBack returns to the screen
                // that was showing.
                uploadStatus(true);
                break;
             default:
                return super.onOptionsItemSelected(item);
        }
        // true marks the item as handled; unknown ids fall to the default branch and go to the
        // superclass.
        return true;
    }

    private boolean firstLaunch() {
        SharedPreferences sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Defaults to true when the key was never written, so a fresh install counts as a first
        // launch.
        return sharedPref.getBoolean("firstLaunch", true);
    }

    /** this method add the registration UI Frag into the HomeUI Activity
     *
     * @param addToBack whether the transaction is added to the back stack
     */
    @Override
    public void addRegistrationFrag(boolean addToBack) {
        // Any registration fragment still holding the tag is removed in its own transaction,
        // committed before the replace below.
        removeRegistrationFrag();

        RegistrationUI registrationUI = new RegistrationUI();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace takes out whatever fragment currently fills the container, not only one with
        // this tag, and adds the new one under REGISTRATION_FRAG.
        transaction.replace(R.id.home_frag_container, registrationUI, REGISTRATION_FRAG);
        if (addToBack) {
            // With an entry here, goBack reverses this replace and brings the previous screen
            // back; the first-launch path passes false, so registration becomes the bottom screen
            // with nothing beneath it.
            transaction.addToBackStack(null);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit() only schedules the transaction on the main thread, and throws
        // IllegalStateException if the activity has already saved its state.
        transaction.commit();
    }

    /** this method remove the registration UI Frag from HomeUI Activity
     */
    @Override
    public void removeRegistrationFrag() {

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The cast holds because only addRegistrationFrag uses this tag.
        RegistrationUI registrationFrag = (RegistrationUI) supportFragmentManager.findFragmentByTag(REGISTRATION_FRAG);
        if (registrationFrag != null) {
            // Remove it
            supportFragmentManager.beginTransaction().remove(registrationFrag).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
        }
    }

    /** this method add GeoTagVBD camp UI Frag into the HomeUI Activity
     *
     * @param addToBack whether the transaction is added to the back stack
     */
    @Override
    public void addGeoTagVbdCampFrag(boolean addToBack) {

        removeGeoTagVbdCampFrag();

        GeoTagVbdCampUI geoTagVbdCampUI = new GeoTagVbdCampUI();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Same pattern as addRegistrationFrag: the old tagged instance goes first, then the
        // container is replaced; onCreate passes true here.
        transaction.replace(R.id.home_frag_container, geoTagVbdCampUI, GEO_TAG_VBD_CAMP);
        if (addToBack) {
            transaction.addToBackStack(null);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /** this method remove the GEO-Camp UI frag
     */
    @Override
    public void removeGeoTagVbdCampFrag() {

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        GeoTagVbdCampUI geoTagCampFrag = (GeoTagVbdCampUI) supportFragmentManager.findFragmentByTag(GEO_TAG_VBD_CAMP);
        if (geoTagCampFrag != null) {
            // Remove it
            supportFragmentManager.beginTransaction().remove(geoTagCampFrag).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
        }
    }

    /** this method add the uploading UI frag the image uploading process
     *
     * @param addToBack whether the transaction is added to the back stack
     * @param fileName not used here
     * @param hasImage not used here
     */
    @Override
    public void addUploadFrag(boolean addToBack, String fileName, boolean hasImage) {

        removeUploadFrag();

        UploadingUI uploadingUI = new UploadingUI();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_frag_container, uploadingUI, UPLOADING_FRAG);

        if (addToBack) {
            transaction.addToBackStack(null);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /** this method remove the UPLOAD_FRAG
     */
    @Override
    public void removeUploadFrag() {

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        UploadingUI uploadFrag = (UploadingUI) supportFragmentManager.findFragmentByTag(UPLOADING_FRAG);
        if (uploadFrag != null) {
            supportFragmentManager.beginTransaction().remove(uploadFrag).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
        }
    }

    /** this method adds the UploadingStatusUI Frag AND add the frag on the HomeUI
     * @param addToBack whether the transaction is added to the back stack
     */
    @Override
    public void uploadStatus(boolean addToBack){

        removeUploadStatus();
        UploadingStatusUI uploadingStatus = new UploadingStatusUI();
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        // Replacing the container removes the current screen, so the status screen is shown alone,
        // whichever screen opened it.
        transaction.replace(R.id.home_frag_container, uploadingStatus, UPLOADING_STAT_FRAG);

        if (addToBack) {
            transaction.addToBackStack(null);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**this method removes uploading STATUS frag
     */
    @Override
    public void removeUploadStatus() {

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        UploadingStatusUI uploadStatus = (UploadingStatusUI) supportFragmentManager.findFragmentByTag(UPLOADING_STAT_FRAG);
        if (uploadStatus != null) {
            supportFragmentManager.beginTransaction().remove(uploadStatus).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
        }
    }

    @Override
    public void removeAllFrag() {
    }

    /** this method clear/removes all the frags from the backstack
     *
     */
    @Override
    public void clearBackStack() {
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            // The count is read once; popBackStack is asynchronous, so every entry is still
            // present while the loop reads them.
            int count = supportFragmentManager.getBackStackEntryCount();
            for(int i = 0; i < count; ++i) {
                FragmentManager.BackStackEntry entry = supportFragmentManager.getBackStackEntryAt(i);
                // Popping the bottom entry inclusively already removes all entries above it too;
                // any exception from the fragment manager is printed by the catch rather than
                // reaching the caller.
                supportFragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        RegistrationUI regFrag = getRegistrationFrag();
        GeoTagVbdCampUI geotagFrag = getGeoTagVbdCampFrag();
        // isVisible filters out a tagged fragment that exists but is not on screen, so only the
        // screen the user is looking at decides which dialog opens.
        if (regFrag != null && regFrag.isVisible()) {

            showAlert(this, "reg");
        }else if(geotagFrag != null && geotagFrag.isVisible()){
            showAlert(this, "geo");
        }else {
            // Other screens, such as uploading or status, finish the whole activity instead of
            // popping the back stack; fragments step back through goBack.
            this.finish();
        }

    }

    private void showAlert(Context context, String value){

        // Any value other than "reg" gets the unsaved-data warning.
        if(value.equalsIgnoreCase("reg")){
            new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("Do you want to exit?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            System.out.println("delete from mst_vbd_img_info");
                            // context is the one passed to showAlert, which onBackPressed sets to
                            // this activity.
                            UserDataHelper helper = new UserDataHelper(context);
                            // Confirming exit from registration empties the mst_vbd_img_info
                            // table, then closes the helper, before the activity finishes.
                            helper.deleteData("delete from mst_vbd_img_info");
                            helper.close();
                            HomeUI.this.finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }else{
            new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("You will lose your data which you have entered and not saved yet!")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // This branch finishes without touching the database.
                            HomeUI.this.finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

    }

    private RegistrationUI getRegistrationFrag() {

        return (RegistrationUI)getSupportFragmentManager().findFragmentByTag(REGISTRATION_FRAG);
    }

    private GeoTagVbdCampUI getGeoTagVbdCampFrag() {

        return (GeoTagVbdCampUI)getSupportFragmentManager().findFragmentByTag(GEO_TAG_VBD_CAMP);
    }

    private UploadingStatusUI uploadingStatFrag() {

        return (UploadingStatusUI)getSupportFragmentManager().findFragmentByTag(UPLOADING_STAT_FRAG);
    }

    /**
     * this method helps to go back to previous frag
     */
    @Override
    public void goBack() {
        // Calls the inherited back handling, skipping the confirmation dialogs in onBackPressed:
        // it pops the top back stack entry, or finishes the activity when the stack is empty.
        super.onBackPressed();
    }

    // @ for Layout

    @Override
    public CoordinatorLayout getCoordinatorLay() {
        // findViewById infers the return type from this method; it returns null if the current
        // layout lacks the id.
        return findViewById(R.id.coordinatorLayout);
    }

    // @ for textviews

    @Override

    public TextView getHeaderTextView(){
        return findViewById(R.id.header_title_tv);
    }

    //@ for imageview

    @Override
    public ImageView getHeaderImageView(){
        return findViewById(R.id.header_image_bck);
    }

    /**
     * Walks the view tree depth-first from view, giving every view except EditText, containers
     * included, a touch listener that hides the keyboard; tapping a text field therefore does not
     * close it.
     */
    @Override
    public void setupUI(View view) {
        try {
            //Set up touch listener for non-text box views to hide keyboard.
            if (!(view instanceof EditText)) {
                // This replaces any touch listener the view already had, since a view holds only
                // one.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        hideKeyboard();
                        // Returning false leaves the touch unconsumed, so the view's own click and
                        // scroll handling still runs.
                        return false;
                    }
                });
            }

            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        }catch(Exception ex){
            // An exception is printed and ends the walk of that view's subtree; siblings handled
            // by a parent call carry on.
            ex.printStackTrace();
        }
    }

    /**
     * this method helps to hide keyboard
     */
    @Override
    public void hideKeyboard() {

        try{
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() is null when nothing has focus; the resulting exception is caught
            // and printed. HIDE_NOT_ALWAYS leaves a keyboard opened with SHOW_FORCED showing.
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
