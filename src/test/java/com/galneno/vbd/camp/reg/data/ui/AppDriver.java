package com.galneno.vbd.camp.reg.data.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import campserver.CampServer;

/**
 * Runs the app as Android would under Robolectric: the camp server stand-in on 127.0.0.1 (started
 * once, with vbdcamp.url pointed at it before AppContext is read), the launcher activity, the
 * services it starts, and the main looper until a condition holds.
 */
public final class AppDriver {

    private static CampServer server;
    /** The HomeUI that launch() opened last, to recreate or destroy it. */
    public static ActivityController<HomeUI> home;

    private AppDriver() {
    }

    public static synchronized CampServer server() throws Exception {
        if (server == null) {
            server = new CampServer(0, Files.createTempDirectory("campserver").toFile());
            System.setProperty("vbdcamp.url", server.url());
        }
        return server;
    }

    /** Launches LoadingUI from the launcher intent, runs the service it starts, and opens HomeUI. */
    public static HomeUI launch() throws Exception {
        server();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoadingUI loading = Robolectric.buildActivity(LoadingUI.class, launcher).setup().get();
        Robolectric.buildService(GCMIntentService.class, shadowOf(loading).getNextStartedService())
                .create().startCommand(0, 1);
        home = Robolectric.buildActivity(HomeUI.class, shadowOf(loading).getNextStartedActivity()).setup();
        return home.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
