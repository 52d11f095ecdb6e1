/*
 * Contract the host activity fulfils for its fragments, which cast the activity to it in onAttach.
 * It adds or removes each screen fragment, manages the back stack and keyboard, and exposes the
 * shared header text, header image and coordinator layout.
 */
package com.galneno.vbd.camp.reg.data.ui.inter;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface HomeInterface {

    void addRegistrationFrag(boolean addToBack);

    void removeRegistrationFrag();

    void addUploadFrag(boolean addToBack, String fileName, boolean hasImage);

    void removeUploadFrag();

    void addGeoTagVbdCampFrag(boolean addToBack);

    void removeGeoTagVbdCampFrag();

    void uploadStatus(boolean addToBack);

    void removeUploadStatus();

    void removeAllFrag();

    void goBack();

    void hideKeyboard();

    void setupUI(View view);

    void clearBackStack();

    TextView getHeaderTextView();

    ImageView getHeaderImageView();

    CoordinatorLayout getCoordinatorLay();
}
