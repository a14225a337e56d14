/*
 * Runs the app's single screen. onCreate builds the web view, adds its JavaScript bridges, picks a
 * purchase store and either restores saved web state or loads the start URL. The activity also
 * listens to the application object: those callbacks switch to the UI thread where they touch
 * views, and they drive the overlay, dialogs, video and printing. Activity results go to the store
 * first, and the back key is partly handed to the page under /dj/. In debug builds a start dialog
 * lets a custom URL be loaded, and its history is kept in urls.
 */
package com.sybevik.lfeshell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltario.webcallservice.JSInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one screen: the web view with its bridges, the loading overlay, the video player,
 * the print view and dialogs. LfeApplication holds the state; this only shows and forwards.
 */
public class MainActivity extends Activity implements AppListener, LFWebViewListener,
        StartDialog.StartDialogListener, JSInterface.JSInterfaceListener {
    LfeApplication app;
    LFWebViewImpl webView;
    LfeJsCallbacks jsCallbacks;
    PrintDivManager printDivManager;
    /**
     * Either a DefaultStore or a NullStore, chosen by store type in onCreate. onActivityResult and
     * onDestroy rely on it being set.
     */
    IAPStore store;
    LfeVideoView videoView;
    /**
     * Set once the video view has been given its listener, so that setup runs only on the first
     * play and stopVideo stops playback only if a video was ever started.
     */
    private boolean videoInit = false;
    private View overlay;
    private TextView overlayLabel;
    private ProgressBar overlayProgress;
    /**
     * History of custom start URLs, most recent last and without duplicates; see onStart.
     */
    private final List<String> urls = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (LfeApplication) getApplication();
        overlay = findViewById(R.id.loadingOverlay);
        overlayLabel = findViewById(R.id.overlayLabel);
        overlayProgress = findViewById(R.id.overlayProgress);
        // The view is cast to LfeVideoViewImpl, so the layout must declare that class.
        videoView = (LfeVideoViewImpl) findViewById(R.id.videoView);
        findViewById(R.id.completeVideoButton).setOnClickListener(v -> stopVideo());
        findViewById(R.id.closeVideoButton).setOnClickListener(v -> stopVideo());

        webView = new LFWebViewImpl(this, app.getHttpServer());
        RelativeLayout main = findViewById(R.id.mainlayout);
        main.addView(webView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The application can call back into this activity from here on, so the views used by
        // those callbacks are already found above.
        app.registerAppListener(this);
        webView.init(this);
        webView.initCookieManager();
        // The app stores the web view's default user agent, and the web view then takes whatever
        // agent the app returns.
        app.setUserAgent(webView.getUserAgent());
        webView.setUserAgent(app.getUserAgent());
        updateHeaders();
        webView.addJavascript(app.getLfeJsInterface(), "lfand");
        if (app.isEpic()) {
            webView.addJavascript(new EPICJsInterface(this, this), "webcall");
        }
        jsCallbacks = new LfeJsCallbacks(webView);
        printDivManager = new PrintDivManager(this);
        store = "goog".equals(app.getStoreType()) ? new DefaultStore() : new NullStore();
        // The store gets the JS callbacks so it can report purchase outcomes to the page.
        store.init(app, this, jsCallbacks);
        AndroidBug5497Workaround.assistActivity(this);
        app.checkInitialNetwork();

        // After recreation the saved web state is restored and the overlay hidden, without
        // reloading the start URL.
        if (savedInstanceState != null) {
            webView.restoreSimpleState(savedInstanceState);
            overlay.setVisibility(View.GONE);
        } else {
            String url = app.getStartUrl();
            Log.d("LFESTATE", String.format("Create Main, start url %s", url));
            if (url != null) {
                webView.load(url);
            }
            // With no start URL yet the overlay stays up, and onUIReady later loads the URL and
            // hides it.
            overlay.setVisibility(url == null ? View.VISIBLE : View.GONE);
        }

        if (BuildConfig.DEBUG) {
            StartDialog dialog = new StartDialog();
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "start");
        }
    }

    @Override protected void onPause() {
        super.onPause();
        app.setPaused(true);
        // Records where the page was and pulls web storage values before the web view's timers are
        // paused.
        app.setPausedUrl(webView.getCurrentUrl());
        app.getLfeJsInterface().pullStorageValues();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override protected void onResume() {
        super.onResume();
        app.setPaused(false);
        webView.onResume();
        webView.resumeTimers();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveSimpleState(outState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store claims its purchase results first; any other result goes to the default
        // handling.
        if (!store.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onDestroy() {
        app.unregisterAppListener(this);
        store.onDestroy();
        printDivManager.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        String url = webView.getCurrentUrl();
        String path = url == null ? null : Uri.parse(url).getPath();
        // Under a /dj/ path the system back action never runs; the page decides first.
        if (path != null && path.contains("/dj/")) {
            // The callback gets the page's path as a JSON string.
            jsCallbacks.onDJBack(value -> {
                // Goes back only when the page reports a path other than "/dj/" or
                // "/dj/index.html", for example "/dj/songs.html". At the root, back does nothing.
                if (value != null && !value.matches("\"/dj/(index\\.html)?\"")) {
                    webView.goBack();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    private void setOverlay(int visibility) {
        // Application callbacks may arrive off the UI thread, so view changes are posted to it.
        runOnUiThread(() -> overlay.setVisibility(visibility));
    }

    private void showMessage(String msg) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    /**
     * hideOverlay is false when called from onLaunchStartPage, which leaves the overlay as it is;
     * onUIReady passes true.
     */
    private void loadStartUrl(boolean hideOverlay) {
        String url = app.getStartUrl();
        Log.d("LFESTATE", String.format("Load start url %s", url));
        if (url != null) {
            runOnUiThread(() -> {
                webView.load(url);
                if (hideOverlay) {
                    overlay.setVisibility(View.GONE);
                }
            });
        }
    }

    private void stopVideo() {
        // Playback is stopped only if the player was set up; the views are hidden in every case.
        if (videoInit) {
            videoView.stopPlayback();
        }
        videoView.setVisibility(View.GONE);
        findViewById(R.id.videoSpinner).setVisibility(View.GONE);
        findViewById(R.id.completeVideoButton).setVisibility(View.GONE);
        findViewById(R.id.closeVideoButton).setVisibility(View.GONE);
    }

    // AppListener

    @Override public void showConnectionError() {
        showMessage(getString(R.string.connection_error_msg));
    }

    @Override public void showNetworkError() {
        showMessage(getString(R.string.network_error_msg));
    }

    @Override public void onConnectionRequired() {
        showMessage(getString(R.string.connection_required_msg));
    }

    @Override public void onShowFreespaceError(int titleResId) {
        showMessage(getString(titleResId));
    }

    @Override public boolean checkFreespace(long needed, int errormsg) {
        return app.checkFreespace(needed, errormsg);
    }

    @Override public void modalDialog(String message) {
        Log.d("LFESTATE", String.format("modalDialog %s", message));
        // On the main thread the dialog is shown through showMessage, which does not wait for the
        // user; other threads use ModalMessageDialog instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showMessage(message);
        } else {
            new ModalMessageDialog(this, message).show();
        }
    }

    @Override public void updateHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token header goes with the web view's requests; updateHeaders runs again when the
        // app's token changes.
        headers.put("__lf_akamai_token__", app.getAkamaiToken());
        webView.setHeaders(headers);
    }

    @Override public void setOrientation(int orientation) {
        runOnUiThread(() -> setRequestedOrientation(orientation));
    }

    @Override public void onAppRemoved(String appId) {
        jsCallbacks.packageEvent(appId, "removed");
    }

    @Override public void onAppAdded(String appId) {
        jsCallbacks.packageEvent(appId, "added");
    }

    @Override public void onAppStatusChanged(String appId, String status) {
        jsCallbacks.packageEvent(appId, status);
    }

    @Override public void onProgress(int percentage) {
        runOnUiThread(() -> overlayProgress.setProgress(percentage));
    }

    @Override public void onProgressLabel(String status) {
        runOnUiThread(() -> overlayLabel.setText(status));
    }

    @Override public void showOverlay(String msg) {
        runOnUiThread(() -> {
            overlayLabel.setText(msg);
            overlay.setVisibility(View.VISIBLE);
        });
    }

    @Override public void hideOverlay() {
        setOverlay(View.GONE);
    }

    @Override public void onLaunchStartPage() {
        loadStartUrl(false);
    }

    @Override public void onUIReady() {
        loadStartUrl(true);
    }

    @Override public void onOnlineStatus(boolean b) {
        jsCallbacks.onlineStatus(b);
    }

    @Override public void executeJs(String script) {
        webView.execute(script);
    }

    @Override public void onReset() {
        Log.d("LFESTATE", String.format("Reset web view"));
        runOnUiThread(() -> webView.clearCache());
    }

    @Override public void onScreenLock(boolean isLocked) {
        runOnUiThread(() -> {
            try {
                if (isLocked) {
                    startLockTask();
                } else {
                    stopLockTask();
                }
            } catch (Exception e) {
                // Entering or leaving lock task mode can throw, for example when the app may not
                // pin itself; the error is only logged.
                Log.d("LFESTATE", String.format("Screen lock %b failed: %s", isLocked, e));
            }
        });
    }

    @Override public String getCookie(String url) {
        return webView.getCookie(url);
    }

    @Override public void print(String orientation) {
        // The print div's outerHTML comes back from the page as the script's result and is passed
        // with the current URL and token to the print manager.
        webView.execute("document.getElementById(\"lfprintdiv\").outerHTML",
                value -> printDivManager.print(value, webView.getCurrentUrl(), app, app.getAkamaiToken(), orientation));
    }

    @Override public void onPlayVideo(String url) {
        runOnUiThread(() -> {
            // The completion listener and init run once; each later play only sets a new URI.
            if (!videoInit) {
                videoView.init(this);
                videoView.setOnCompletionListener(mp -> stopVideo());
                videoInit = true;
            }
            videoView.setVisibility(View.VISIBLE);
            Map<String, String> headers = new HashMap<>();
            String cookie = getCookie(url);
            // The cookie for the video URL is sent as a header, or an empty one when the web view
            // has none.
            headers.put("Cookie", cookie == null ? "" : cookie);
            videoView.setVideoURI(Uri.parse(url), headers);
            videoView.start();
        });
    }

    @Override public void purchase(String sku) {
        store.purchase(sku);
    }

    @Override public void recoverPurchase() {
        store.recoverPurchase();
    }

    @Override public void testTrigger() {
        Log.d("LFESTATE", String.format("testTrigger"));
    }

    // LFWebViewListener

    @Override public void onLoadStarted(String s) {
        Log.d("LFESTATE", String.format("onLoadStarted %s", s));
    }

    @Override public void onLoadedUrl(String url) {
        Log.d("LFESTATE", String.format("onLoadedUrl %s", url));
        hideOverlay();
    }

    @Override public void onDocumentLoaded() {
        Log.d("LFESTATE", String.format("onDocumentLoaded"));
    }

    @Override public void onPageStarted(String url) {
        Log.d("LFESTATE", String.format("onPageStarted %s", url));
    }

    @Override public void onPageFinished(String url) {
        Log.d("LFESTATE", String.format("onPageFinished %s", url));
    }

    @Override public void onPageAborted(String url) {
        Log.d("LFESTATE", String.format("onPageAborted %s", url));
    }

    @Override public void onError(String eventName, String eventMessage) {
        Log.d("LFESTATE", String.format("onError %s %s", eventName, eventMessage));
    }

    @Override public boolean shouldOverrideUrl(String url) {
        // A remote Kid UI URL is replaced by the local start page only once the update is
        // complete; returning true stops the web view from loading the remote URL.
        if (app.isRemoteKidUI(url) && app.getUpdateComplete()) {
            Log.d("LFESTATE", String.format("Remote Kid UI %s -> local", url));
            onLaunchStartPage();
            return true;
        }
        return false;
    }

    // StartDialog.StartDialogListener

    @Override public void onStart(String url) {
        app.setCustomUrlMode(true);
        // Removing before adding moves a repeated URL to the end. For example, [a, b] with a gives
        // [b, a], so getUrl returns a.
        urls.remove(url);
        urls.add(url);
        webView.load(url);
    }

    @Override public void onDefaultUrl() {
        app.setCustomUrlMode(false);
        loadStartUrl(false);
    }

    @Override public void onClear() {
        webView.clearCache();
        urls.clear();
    }

    @Override public String getUrl() {
        // Empty string when no custom URL has been loaded.
        return urls.isEmpty() ? "" : urls.get(urls.size() - 1);
    }

    @Override public ArrayAdapter<String> getUrlList() {
        // Copies the list so the adapter does not share the activity's list.
        return new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(urls));
    }

    // JSInterface.JSInterfaceListener (Epic)

    @Override public void onExitOut() {
        finish();
    }

    @Override public void onSetAccountInfo(String token, String sAccount) {
        // Only the token is kept; the account string is not used.
        app.setSession(token);
    }

    @Override public void onPageComplete(String sStatus) {
        hideOverlay();
    }

    @Override public void onGoToParentAccountSetup() {
        String url = app.getEpicLandingpageUrl();
        // The landing URL is read on the calling thread, and the load is posted to the UI thread.
        runOnUiThread(() -> webView.load(url));
    }
}
