package com.galneno.vbd.camp.reg.data.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galneno.vbd.camp.reg.data.ui.util.AppContext;
import com.google.android.gcm.GCMRegistrar;

/**
 * Launcher activity: asks GCM for a registration id (GCMIntentService.onRegistered receives it),
 * then opens HomeUI.
 */
public class LoadingUI extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GCMRegistrar.register(this, AppContext.SENDER_ID);
        startActivity(new Intent(this, HomeUI.class));
        finish();
    }
}
