/*
 * Receives Google Cloud Messaging callbacks through the GCM library's base intent service, which
 * calls these hooks for registration, unregistration, messages, deleted messages and errors. A new
 * registration id is kept in a static AppContext field for the rest of the app to read. The text
 * of a pushed "message" extra is shown as a long toast. That text, and the deleted-messages
 * notice, both go to generateNotification, which posts a notification that opens LoadingUI with
 * the text as its "Notif" extra. The error hooks log the error id.
 */
package com.galneno.vbd.camp.reg.data.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.galneno.vbd.camp.reg.data.ui.util.AppContext;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // Hands the sender id to the GCM base service, which uses it when registering this device.
        super(AppContext.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String regId) {

        Log.i(TAG, "Device registered: regId = " + regId);
        // The id lives only in this static field; nothing here stores it on disk or sends it to a
        // server.
        AppContext.REG_ID = regId;
    }

    @Override
    protected void onUnregistered(Context context, String regId) {

        Log.i(TAG, "Device unregistered");
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Log.i(TAG, "Received message");
        // A push without a "message" extra is logged and otherwise ignored.
        String message = intent.getStringExtra("message");
        if(message != null) {
            Log.d("messege<<><<>",message);
            Toast.makeText(context,message,Toast.LENGTH_LONG).show();
            generateNotification(context, message);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {

        Log.i(TAG, "Received deleted messages notification");
        String message = getString(R.string.gcm_deleted, total);
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        String message = getString(R.string.gcm_error, errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        String message = getString(R.string.gcm_recoverable_error, errorId);
        // The base class's return value is passed through unchanged.
        return super.onRecoverableError(context, errorId);
    }

    private void generateNotification(Context context, String message) {
        long when = System.currentTimeMillis();

        Log.d(TAG, "Preparing to send notification...: " + message);
        NotificationManager mgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, LoadingUI.class);
        notificationIntent.putExtra("Notif", message);
        // A matching PendingIntent that already exists gets this message's "Notif" extra.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.app_name);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setContentText(message).
                        setNumber(1);

        notification.setContentIntent(intent);
        // Fixed id 0 with no tag, so each new notification replaces the one still showing instead
        // of stacking; auto-cancel clears it once tapped.
        mgr.notify(0, notification.build());

        Log.d(TAG, "Notification sent successfully.");
    }
}
