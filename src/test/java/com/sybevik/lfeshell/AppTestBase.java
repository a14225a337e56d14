package com.sybevik.lfeshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;

import com.sybevik.standin.BillingServiceStandIn;
import com.sybevik.standin.Device;
import com.sybevik.standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as the start does: the stand-in server and the device's other apps in place
 * before the application is created, then Splash from its launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    protected StandInServer server;
    protected LfeApplication app;
    protected MainActivity main;
    protected ActivityController<MainActivity> mainController;
    private Thread.UncaughtExceptionHandler platformHandler;

    protected boolean epic() {
        return false;
    }

    protected IBinder billing() {
        return new BillingServiceStandIn();
    }

    @Before
    public void startDevice() throws Exception {
        // Each test is a new process on a phone: the app's per-process consent check starts over.
        LfeApplication.needsAcceptData = null;
        // The app chains to the handler it finds, which the process's end takes with it.
        platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = StandInServer.start();
        Device.install(server, epic(), billing());
    }

    @After
    public void stopDevice() {
        if (app != null && app.getHttpServer() != null) {
            app.getHttpServer().stop();
        }
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
    }

    protected LfeApplication app() {
        if (app == null) {
            app = (LfeApplication) RuntimeEnvironment.getApplication();
        }
        return app;
    }

    /** Splash from the launcher, consent accepted with OK, then MainActivity once the update is done. */
    protected MainActivity launch() {
        app();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Splash.class.getName());
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        String consent = app.getString(R.string.cellular_data_msg);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && consent.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("Splash started no MainActivity");
        }
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        waitFor(() -> app.getUpdateComplete());
        return main;
    }

    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected LFWebViewImpl webView() {
        return (LFWebViewImpl) ((ViewGroup) main.findViewById(R.id.mainlayout)).getChildAt(0);
    }

    protected ShadowWebView web() {
        return shadowOf(webView());
    }

    /** A request to the app's local web server with the credentials its web view sends, redirects not followed. */
    protected HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:55375" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        HttpServer local = app.getHttpServer();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((local.getUser() + ":" + local.getPassword()).getBytes()));
        return connection;
    }

    /** The page's lfand bridge, as the web view holds it. */
    protected LfeJsInterface lfand() {
        return (LfeJsInterface) web().getJavascriptInterface("lfand");
    }
}
