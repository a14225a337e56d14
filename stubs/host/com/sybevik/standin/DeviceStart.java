package com.sybevik.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybevik.lfeshell.LfeApplication;
import com.sybevik.lfeshell.MainActivity;
import com.sybevik.lfeshell.R;
import com.sybevik.lfeshell.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the device's part on the Robolectric host and no more. It starts the stand-in
 * server, puts the device's other apps in place, launches Splash with its launcher intent as the
 * home screen does, lets the app run until its update chain is done, and prints what a person
 * would see. -Ddevice.product=epic starts it as an Epic device. Run: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceStart {
    private static final long TIME_LIMIT_MS = 120_000;
    private String last = "";
    private int logged;

    @Test
    public void start() throws Exception {
        boolean epic = System.getProperty("device.product", "").toLowerCase().contains("epic");
        StandInServer server = StandInServer.start();
        try {
            Device.install(server, epic, new BillingServiceStandIn());
            say("device: %s, stand-in server at %s", epic ? "Epic" : "phone", server.baseUrl());
            LfeApplication app = (LfeApplication) RuntimeEnvironment.getApplication();
            reportUpdate();

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, Splash.class.getName());
            Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
            reportUpdate();
            Dialog consent = ShadowDialog.getLatestDialog();
            if (consent instanceof AlertDialog && consent.isShowing()) {
                say("dialog: %s", shadowOf((AlertDialog) consent).getMessage());
                reportUpdate();
                ((AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                say("dialog: accepted with OK");
            }
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                say("start: Splash started no MainActivity");
                throw new AssertionError("Splash started no MainActivity");
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            say("screen: MainActivity");

            long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
            boolean done = false;
            while (System.currentTimeMillis() < deadline && !done) {
                shadowOf(Looper.getMainLooper()).idle();
                reportUpdate();
                report(main, app);
                done = app.getUpdateComplete() && !"none".equals(loadedUrl(main));
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
            report(main, app);
            say(done ? "start: done" : "start: time limit reached");
        } finally {
            server.stop();
        }
    }

    /** The update chain's steps, labels and downloads, as the app logs them for its overlay. */
    private void reportUpdate() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            if ("LFEUPDATE".equals(item.tag) && !item.msg.startsWith("Updating ")) {
                say("update: %s", item.msg);
            }
        }
    }

    private String loadedUrl(MainActivity main) {
        WebView web = (WebView) ((ViewGroup) main.findViewById(R.id.mainlayout)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        return url == null ? "none" : url;
    }

    private void report(MainActivity main, LfeApplication app) {
        View overlay = main.findViewById(R.id.loadingOverlay);
        String label = ((TextView) main.findViewById(R.id.overlayLabel)).getText().toString();
        int progress = ((ProgressBar) main.findViewById(R.id.overlayProgress)).getProgress();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "none";
        String now = String.format("overlay: %s | state: %s | web view: %s | dialog: %s",
                overlay.getVisibility() == View.VISIBLE ? label + " " + progress + "%" : "hidden",
                app.getState(), loadedUrl(main), shown);
        if (!now.equals(last)) {
            say("%s", now);
            last = now;
        }
    }

    private static void say(String format, Object... args) {
        System.out.println("[start] " + String.format(format, args));
    }
}
