/*
 * Checks the GCM side under Robolectric: that launching the app yields a registration id from the
 * sender, and how GCMIntentService handles delivered intents. Intents go straight to one service
 * controller through deliver. Results are read from the notification shadow, the toast shadow and
 * the service's log tag, with waitFor idling the main looper until each result appears.
 */
package com.galneno.vbd.camp.reg.data.ui;

import static com.galneno.vbd.camp.reg.data.ui.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galneno.vbd.camp.reg.data.ui.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    /**
     * Intent actions of the GCM client library: a pushed message, and a registration or
     * unregistration reply.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Created once per test instance, so every deliver in a test reaches the same service, just as
     * repeated startService calls would.
     */
    private final ServiceController<GCMIntentService> service =
            Robolectric.buildService(GCMIntentService.class).create();

    @Test
    public void launchRegistersWithGcmAndOpensHome() throws Exception {
        // Cleared first so the wait below passes only on an id received during this launch.
        AppContext.REG_ID = "";
        HomeUI home = AppDriver.launch();
        waitFor(() -> AppContext.REG_ID.startsWith(AppContext.SENDER_ID + ":"));
        // No preferences are seeded here, so home opens on the registration screen.
        assertEquals("Registration", home.getHeaderTextView().getText().toString());
    }

    @Test
    public void messageShowsToastAndNotification() throws Exception {
        // A message intent without a "message" extra must produce no toast and no notification,
        // which the counts of one below confirm.
        deliver(new Intent(RECEIVE));
        deliver(new Intent(RECEIVE).putExtra("message", "Camp at 10 am"));
        waitFor(() -> notifications.size() == 1);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Camp at 10 am", ShadowToast.getTextOfLatestToast());

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Camp at 10 am", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoadingUI.class.getName(), opens.getComponent().getClassName());
        assertEquals("Camp at 10 am", opens.getStringExtra("Notif"));

        // A second message must replace the first notification rather than add one. The content
        // intent must then carry the new text, so its PendingIntent extras have to be refreshed,
        // not kept from the first message.
        deliver(new Intent(RECEIVE).putExtra("message", "Camp moved to 11 am"));
        waitFor(() -> "Camp moved to 11 am".equals(notifications.getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        opens = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("Camp moved to 11 am", opens.getStringExtra("Notif"));
    }

    @Test
    public void deletedMessagesNotify() throws Exception {
        // The count arrives as the string "3" and must appear in gcm_deleted formatted as the
        // number 3.
        deliver(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        waitFor(() -> notifications.size() == 1);
        assertEquals(context.getString(R.string.gcm_deleted, 3), notifications.getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unregisterAndErrorsAreLogged() throws Exception {
        // An unregister reply and an error are only logged; the final count checks that neither
        // one notifies.
        deliver(new Intent(REGISTRATION).putExtra("unregistered", "com.galneno.vbd.camp.reg.data.ui"));
        deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        waitFor(() -> logged("Received error: ACCOUNT_MISSING"));
        assertTrue(logged("Ignoring unregister callback"));
        assertEquals(0, notifications.size());
    }

    private void deliver(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
    }

    private static boolean logged(String message) {
        // Compares whole log messages exactly, not substrings.
        return ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(log -> log.msg.equals(message));
    }
}
