/*
 * Exercises MainActivity through its lfand bridge and StartDialog: blocking error dialogs, the
 * loading overlay, printing, pause and resume, orientation and lock task, the start dialog's
 * buttons, and a start with too little disk space. Two Robolectric shadows record what the plain
 * shadows drop. ScriptsWebView keeps every evaluated script and the debugging flag, and
 * CountingPrintManager counts print jobs; the print test enables both through @Config.
 * SmallDiskApp replaces the application so the files directory reports a chosen amount of free
 * space. Small helpers idle the main looper and read the latest dialog and its message.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestBase {

    /** The app with its files directory on a disk that has {@code usable} bytes free. */
    public static class SmallDiskApp extends LfeApplication {
        /**
         * Static because Robolectric creates the application itself, so the test must set this
         * before app() first fetches the application.
         */
        static long usable;

        @Override public File getFilesDir() {
            // A new File for the same path whose getUsableSpace returns the static value, so the
            // app's free-space check sees only what the test set.
            return new File(super.getFilesDir().getPath()) {
                @Override public long getUsableSpace() {
                    return usable;
                }
            };
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    @Test
    public void navErrorBlocksTheBridgeUntilOk() throws Exception {
        launch();
        // navError runs on its own thread because it blocks until the dialog's OK is pressed. On
        // the test thread the call would never return to allow the click.
        Thread bridge = new Thread(() -> lfand().navError("No connection", "Try again later"));
        bridge.start();
        waitFor(() -> dialog().isShowing() && message().equals("No connection\nTry again later"));
        // The thread is still alive while the dialog shows, so the call has not returned.
        assertTrue(bridge.isAlive());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK must release the waiting call. The join is capped at 30 seconds so a stuck
        // bridge fails the test instead of hanging it.
        bridge.join(30_000);
        assertFalse(bridge.isAlive());
    }

    @Test
    public void overlayFollowsTheBridge() {
        launch();
        View overlay = main.findViewById(R.id.loadingOverlay);
        ProgressBar progress = main.findViewById(R.id.overlayProgress);
        lfand().showOverlay(7);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Loading...", ((TextView) main.findViewById(R.id.overlayLabel)).getText().toString());
        assertEquals(7, progress.getProgress());
        // The fraction is scaled to 100, so 0.375 becomes 37.5, which the bar shows as 38.
        lfand().updateProgress(0.375f);
        idle();
        assertEquals(38, progress.getProgress());
        lfand().hideOverlay();
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        // Hiding the overlay also dispatches a resize event, so the page lays itself out again.
        assertEquals("window.dispatchEvent(new Event('resize'));", web().getLastEvaluatedJavascript());
        // Called with no argument, the overlay shows again.
        lfand().showOverlay();
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    /** A web view that keeps every script it is given, not only the last. */
    @Implements(WebView.class)
    public static class ScriptsWebView extends ShadowWebView {
        /**
         * Starts as true, so the final assert proves the app switched debugging off.
         */
        static boolean debugging = true;
        /**
         * Each shadow has its own list, so the main view and the print view keep separate scripts.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Override @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling through keeps ShadowWebView's record of the last script and callback, which
            // the print helper reads.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Counts the jobs handed to Android's print service. */
    @Implements(PrintManager.class)
    public static class CountingPrintManager {
        static int jobs;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Returns null because the test only counts calls.
            jobs++;
            return null;
        }
    }

    /**
     * The page's div handed back by its engine, the print view's page finished, then two of its
     * resources fetched from the local server: one print job follows.
     */
    private List<String> print(String div, String orientation) throws Exception {
        // The bridge asks the page for the print div's outerHTML. The test answers through the
        // stored callback with the JSON-quoted div, the form in which the engine hands back a
        // string.
        lfand().print(orientation);
        idle();
        assertEquals("document.getElementById(\"lfprintdiv\").outerHTML", web().getLastEvaluatedJavascript());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(div);
        ViewGroup layout = main.findViewById(R.id.mainlayout);
        // The print view is the last child added to the main layout.
        WebView printView = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        ScriptsWebView print = Shadow.extract(printView);
        // The print view is loaded with the main page's URL as its base, so relative sources such
        // as sums.png resolve against the same folder.
        assertEquals(webView().getUrl(), print.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(print.getLastLoadDataWithBaseURL().data.contains("<div id=\"lfprintdiv\">"));
        WebViewClient client = print.getWebViewClient();
        client.onPageFinished(printView, webView().getUrl());
        // When the print view's page finishes, the orientation is applied as the body's class
        // list.
        assertEquals("document.body.classList = [" + JSONObject.quote(orientation) + "];", print.getLastEvaluatedJavascript());
        // The job count is taken before the two resources are fetched and two seconds of looper
        // time pass; afterwards exactly one more job must be counted.
        int jobs = CountingPrintManager.jobs;
        for (String resource : new String[]{"index.2.5.0.html", "content.2.5.0.json"}) {
            assertNotNull(client.shouldInterceptRequest(printView, new URL(new URL(webView().getUrl()), resource).toString()));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(jobs + 1, CountingPrintManager.jobs);
        return print.scripts;
    }

    @Test
    @Config(shadows = {ScriptsWebView.class, CountingPrintManager.class})
    public void eachPrintHandsItsOwnPageDivToThePrintView() throws Exception {
        launch();
        lfand().token("sess-parent-subscribed");
        lfand().go("KIDUI", "2.5.0", "index.html");
        print(JSONObject.quote("<div id=\"lfprintdiv\"><img src=\"sums.png\"></div>"), "landscape");
        String second = JSONObject.quote("<div id=\"lfprintdiv\"><img src=\"shapes.png\"></div>");
        List<String> scripts = print(second, "portrait");
        // The second-to-last script in the print view sets the div to the second print's HTML,
        // which proves the first print's div was not reused.
        assertEquals("document.getElementById(\"lfprintdiv\").outerHTML=" + second, scripts.get(scripts.size() - 2));
        // No web view's pages can be inspected from outside in a release build.
        assertFalse(ScriptsWebView.debugging);
    }

    @Test
    public void pauseAsksThePageForItsStorageAndResumeUndoes() {
        launch();
        // Pausing sets the paused flag, keeps the current URL, and asks the page to send its
        // localStorage back through lfand.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        idle();
        assertTrue(app.getPaused());
        assertEquals(webView().getUrl(), app.getPausedUrl());
        assertEquals("lfand.localStorage(JSON.stringify(localStorage));", web().getLastEvaluatedJavascript());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(app.getPaused());
    }

    @Test
    public void pageHelpersReachTheActivityAndTheApp() {
        launch();
        lfand().setOrientation("landscape");
        // An unrecognised value leaves the earlier landscape request in place.
        lfand().setOrientation("sideways");
        lfand().screenLock(true);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(shadowOf(main).isLockTask());
        lfand().screenLock(false);
        idle();
        assertFalse(shadowOf(main).isLockTask());
        lfand().childID("42");
        // A non-numeric id throws, and the stored id stays 42.
        assertThrows(NumberFormatException.class, () -> lfand().childID("4x2"));
        assertEquals(42L, (long) app.getChildID());
        lfand().context("menu");
        assertEquals("menu", app.getUiContext());
    }

    /**
     * Shows a fresh StartDialog with the activity as its listener. Idling lets the fragment create
     * its view before the view is returned.
     */
    private View startDialog() {
        StartDialog dialog = new StartDialog();
        dialog.setListener(main);
        dialog.show(main.getFragmentManager(), "start");
        idle();
        return dialog.getView();
    }

    @Test
    public void startDialogButtonsReachTheActivity() {
        launch();
        String start = web().getLastLoadedUrl(), custom = server.baseUrl() + "/custom.html";
        View view = startDialog();
        ((TextView) view.findViewById(R.id.urlText)).setText(custom);
        view.findViewById(R.id.startButton).performClick();
        // Start loads the typed URL and switches the app to custom URL mode. The dialog opened
        // again shows that URL.
        assertTrue(app.isCustomUrl());
        assertEquals(custom, web().getLastLoadedUrl());

        view = startDialog();
        assertEquals(custom, ((TextView) view.findViewById(R.id.urlText)).getText().toString());
        // Default leaves custom mode and reloads the start URL recorded before the switch.
        view.findViewById(R.id.defaultButton).performClick();
        idle();
        assertFalse(app.isCustomUrl());
        assertEquals(start, web().getLastLoadedUrl());

        // Clear empties the web view's cache, and the next dialog opens with an empty URL field.
        startDialog().findViewById(R.id.clearButton).performClick();
        assertTrue(web().wasClearCacheCalled());
        assertEquals("", startDialog().<TextView>findViewById(R.id.urlText).getText().toString());
    }

    @Test
    @Config(application = SmallDiskApp.class)
    public void tooLittleSpaceAtStartSkipsTheUpdateAndSaysSo() {
        SmallDiskApp.usable = 244_999_999; // one byte under the floor
        app();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The free-space message is shown and the www directory was never created.
        assertEquals(app.getString(R.string.freespace_error_msg), message());
        assertFalse(new File(app.getFilesDir(), "www").exists());
    }
}
