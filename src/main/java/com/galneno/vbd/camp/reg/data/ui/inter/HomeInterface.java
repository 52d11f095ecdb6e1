package com.galneno.vbd.camp.reg.data.ui.inter;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Implemented by the host activity. Fragments cast their activity to it to switch screens and
 * reach the shared header views.
 */
public interface HomeInterface {

    void addRegistrationFrag(boolean flag);

    void removeRegistrationFrag();

    void addUploadFrag(boolean flag, String fileName, boolean img);

    void removeUploadFrag();

    void addGeoTagVbdCampFrag(boolean flag);

    void removeGeoTagVbdCampFrag();

    void uploadStatus(boolean flag);

    void removeUploadStatus();

    void removeAllFrag();

    void goBack();

    void hideKeyboard();

    void setupUI(View View);

    void clearBackStack();

    TextView getHeaderTextView();

    ImageView getHeaderImageView();

    CoordinatorLayout getCoordinatorLay();
}
