/*
 * Holds the process-wide state of a shell that loads web UIs, either from a local HTTP server or
 * from remote roots. onCreate installs a TLS provider, resolves the service URLs, restores the
 * saved session and network status, and starts a chained update sequence. Each finished update
 * step reaches the main thread through a Handler, and the step name chooses the next task until
 * updateComplete moves `state` forward. Activities register an AppListener for UI callbacks; until
 * one registers, a no-op listener absorbs them. getStartUrl combines state, session, connectivity,
 * profile-service answers and the update flag to pick the page to load, and favorites refresh runs
 * on background threads, throttled, with at most one queued rerun.
 */
package com.sybevik.lfeshell;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.sybevik.lfeshell.doublejump.DoubleJumpManager;
import com.sybevik.lfeshell.doublejump.DoubleJumpManagerImpl;
import com.sybevik.lfeshell.inmon.InmonClient;
import com.sybevik.lfeshell.updater.CopyAssetsTask;
import com.sybevik.lfeshell.updater.DeprecationCheck;
import com.sybevik.lfeshell.updater.UpdateFavoritesTask;
import com.sybevik.lfeshell.updater.UpdateResourcesTask;
import com.taltario.webcallservice.ProfileServiceProxy;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update tasks report back through the UpdateListener methods, and this object is passed as both
 * environment and persistence to the tasks and to FavoritesManager, so those collaborators share
 * the fields below.
 */
public class LfeApplication extends MultiDexApplication
        implements UpdateListener, AppEnv, PersistInterface {
    /**
     * Preference keys used with putStr/getStr/deletePref; LOCALHOST is the host of every URL built
     * by buildLocalUrl and the host isLocalPage tests for.
     */
    final String SESSION_PREF = "SESSION";
    final String AKAMAI_TOKEN = "AKTOKEN";
    final String ACCEPT_DATA = "ACCEPTDATA";
    final String LOCALHOST = "127.0.0.1";
    /**
     * Byte thresholds compared with File.getUsableSpace: the no-argument checkFreespace needs
     * 245,000,000 bytes, and the other one adds MB_500 to twice the requested size.
     */
    static final long MINFREESPACE = 245_000_000;
    static final long MB_500 = 500_000_000;

    /**
     * Activity simple names, filled by the instance initializer of an anonymous ArrayList subclass
     * when the class loads.
     */
    private static final List<String> APPROVED_ACTIONS = new ArrayList<String>() { {
        add("LFCheckLicenseActivity");
        add("LFMainActivity");
        add("MainActivity");
        add("ActStart");
        add("SplashActivity");
    } };

    /**
     * Transitions in this class: onServicesReady leaves INIT for SERVICES_READY or
     * WAITING_FOR_UPDATE, onSessionSet and onUpdateComplete move to the flavor state from
     * getStartingUIState, the JS bridge switches between KID_UI and MENU, and a parent change or
     * onReset returns to SERVICES_READY.
     */
    public enum State {
        INIT, SERVICES_READY, WAITING_FOR_UPDATE, MENU, KID_UI, APP_STORE, SUSPENDED_KID_UI, DEPRECATED_VERSION
    }
    /**
     * onServicesReady acts only while the state is still INIT, so the first profile-service
     * callback decides the initial state.
     */
    private State state = State.INIT;

    private HttpServer httpServer;
    private ProfileServiceProxy profileService;

    /**
     * Set only by the profile-service connect callback; while false, checkForNewParent does
     * nothing and hasParentAccount reports no account.
     */
    private Boolean profileServiceConnected = false;

    /**
     * Set once by updateComplete; while false, updateFavorites returns at once and session or
     * service events park the state in WAITING_FOR_UPDATE.
     */
    private Boolean updateComplete = false;

    private LfeJsInterface lfeJsInterface;

    /**
     * Replaced by a no-op listener in onCreate and on unregister, so calls through it do not need
     * null checks.
     */
    private AppListener appListener;
    private FavoritesManager favorites;
    private Handler handler;
    /**
     * Message code the main-thread handler uses to run updateStep.
     */
    private final int UPDATE_STEP = 1;

    /**
     * session is the live value; savedSession keeps the last non-empty value after session is
     * cleared, and only a parent change clears it.
     */
    private String session;
    private String savedSession;
    /**
     * isOnline is written by getNetworkState and setOnline; notifiedOffline makes
     * checkInitialNetwork warn once, and onWifiConnected clears it.
     */
    private boolean isOnline = false;
    private boolean notifiedOffline = false;
    private Boolean deprecated = false;
    private boolean disableOfflineMode;
    /**
     * Written by the probe thread in checkConnectionWithProtocol and read by isReachable after it
     * joins that thread.
     */
    private Boolean isReachable = true;
    private Boolean sendKochava = false;

    private long childID = 0;
    private String uiContext = "startup";
    private String userAgent = "";

    private String pausedUrl;
    private String webRoot;
    private Uri webRootUri;
    private String kidUIVersion;
    private String environment;
    private String landingpageUrl;
    private String apiRoot;
    private String kiduiUrl;
    private UrlResolver urlApi;
    private String deprecatedUrl;
    private Boolean customUrlMode = false;

    private String akamaiToken;


    private Boolean acceptData;
    /**
     * Static cache of needsAcceptData(), computed on the first getAcceptData call and kept for the
     * rest of the process.
     */
    static Boolean needsAcceptData;

    private Map<String, String> versions;

    private Boolean paused = false;

    private UpdateFavoritesTask favoritesTask;
    /**
     * Set when a refresh is asked for while a favorites task is running; the completion callback
     * consumes it to start one more run.
     */
    private Boolean queuedUpdate = false;

    /**
     * Minimum gap between favorites refreshes in milliseconds: 3,600,000 times 15 is 54,000,000
     * ms, or 15 hours.
     */
    final long UPDATEFREQ = 3_600_000 * 15;
    /**
     * Start time of the last refresh; null lets the next updateFavorites call skip the frequency
     * check.
     */
    private Date lastFavoritesUpdate;


    private SharedPreferences prefs;
    /**
     * Last percentage reported by an update task, logged together with updateLabel.
     */
    private Integer progress;

    private SSLSocketFactory socketFactory;
    private SSLContext sslContext;
    private EventReportingDelegate eventReportingDelegate;

    private DoubleJumpManager doubleJumpManager;

    /**
     * startParams is one name=value pair that addLFDeviceParams appends once and then clears.
     */
    private String start;
    private String startParams;

    @Override
    public void onCreate() {
        // Order matters: TLS comes before any HTTPS use, the URLs before getNetworkState probes
        // apiRoot, and prefs and the JS interface before setSession, which writes to both.
        super.onCreate();
        setTLSSocket();
        initURLs();


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appListener = buildNullAppListener();
        profileService = buildProfileService();
        lfeJsInterface = buildLfeJsInterface();
        // Restores the stored session; the state is still INIT and the update is not complete, so
        // onSessionSet and the favorites refresh do nothing here.
        setSession(getStr(SESSION_PREF));
        // getNetworkState may block while the reachability probe runs; it already stores the
        // result in isOnline.
        setOnline(getNetworkState());
        favorites = new FavoritesManager(this, this);
        // An uncaught exception is logged and passed to eventReportingDelegate, which is assigned a
        // few lines below, then to the handler this one replaces, which ends the process.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
        eventReportingDelegate = new EventReportingDelegate(this);
        // The update sequence starts only with at least MINFREESPACE bytes free. At this point the
        // listener is the no-op one, so a failure is only logged; registerAppListener runs the
        // check again for the activity.
        if (checkFreespace()) {
            startUpdate();
        }

        // Connectivity broadcasts drive onWifiConnected and onWifiLost through the receiver from
        // buildNetworkReceiver.
        IntentFilter mNetworkStateChangedFilter = new IntentFilter();
        mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each branch builds its own receiver instance with the same filter; the first also
            // passes an export flag.
            registerReceiver(buildNetworkReceiver(), mNetworkStateChangedFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(buildNetworkReceiver(), mNetworkStateChangedFilter);
        }

        // Update tasks report through onPostExecute, which sends to this handler, so it has to
        // exist before any task finishes.
        initHandler();
        // The server serves files under getFilesDir(); if construction throws, the error is only
        // printed and httpServer stays null.
        try {
            httpServer = new HttpServer(getFilesDir().toString(), this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts Conscrypt first in the provider list so SSLContext.getInstance picks it. It then builds
     * a TLSv1.2 context with the default key and trust managers and sets its factory as the
     * default for every later HttpsURLConnection in the process. Initialization failures are
     * rethrown unchecked and abort onCreate.
     */
    public void setTLSSocket(){
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null,null,new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }

        socketFactory = sslContext.getSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
    }

    /**
     * Resets the app when the profile service reports a parent email other than the stored one.
     * Example: stored "a", service says "b", so the listener resets, the session and its
     * preference and storage are cleared, savedSession and the FAVORITES preference are dropped,
     * the state becomes SERVICES_READY and "b" is stored. The email is written last because
     * newParentEmail reads the old value.
     */
    public boolean checkForNewParent(){
        if (profileServiceConnected) {
            String parentEmail = profileService.getParentEmail();
            if(newParentEmail(parentEmail)) {
                Log.d("LFESTATE", "New Parent -> App Reset");
                appListener.onReset();
                setSession(null);
                savedSession = null;
                deletePref("FAVORITES");
                setState(State.SERVICES_READY);
                setParentEmail(parentEmail);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getHttpPort() {
        return httpServer.getListeningPort();
    }

    public String buildLocalUrl(String url) {
        // With port 8080 and path "/www/a.html" this gives a loopback http URL on port 8080 with
        // that path; url must start with a slash.
        return "http://" + LOCALHOST + ":" + getHttpPort() + url;
    }

    /**
     * On connect, both branches run onServicesReady, but only the unchanged-parent branch tells
     * the listener the UI is ready. On a connection error the app goes on without the service:
     * profileServiceConnected stays false, so hasParentAccount reports no account.
     */
    private ProfileServiceProxy buildProfileService() {
        return new ProfileServiceProxy(getApplicationContext(), new ProfileServiceProxy.ProfileServiceProxyListener() {
                    @Override
                    public void onProfileServiceConnected() {
                        Log.d("LFESTATE","Profile Service connected.");
                        profileServiceConnected = true;
                        if (checkForNewParent()) {
                            onServicesReady();
                        } else {
                            Log.d("LFESTATE","Parent did not change");
                            onServicesReady();
                            appListener.onUIReady();
                        }
                    }

                    @Override
                    public void onProfileConnectionError() {
                        onServicesReady();
                        appListener.onUIReady();
                    }
                });
    }



    /**
     * Asks for twice the needed size plus MB_500. Example: needed = 100,000,000 requires
     * 700,000,000 usable bytes; below that the listener shows errormsg and the result is false.
     */
    public boolean checkFreespace(long needed, int errormsg) {
        long diskspace = getFilesDir().getUsableSpace();
        if (diskspace < needed*2 + MB_500) {
            appListener.onShowFreespaceError(errormsg);
            return false;
        }
        return true;
    }

    /**
     * Fixed threshold check; on failure the listener shows the standard free-space message.
     */
    public boolean checkFreespace() {
        long diskspace = getFilesDir().getUsableSpace();
        if (diskspace < MINFREESPACE) {
            appListener.onShowFreespaceError(R.string.freespace_error_msg);
            return false;
        }
        return true;
    }

    public Boolean getProfileServiceConnected() {
        return profileServiceConnected;
    }

    public Boolean getUpdateComplete() {
        return updateComplete;
    }

    /**
     * The new listener is also handed to doubleJumpManager, which exists only after
     * updateComplete, and the free-space check runs again so this listener can show the error.
     */
    public void registerAppListener(AppListener handle) {
        Log.d("LFESETUP",String.format("Register AppListener %s",handle));
        appListener = handle;
        if (doubleJumpManager != null) {
            doubleJumpManager.setAppListener(handle);
        }
        checkFreespace();
    }

    /**
     * Warns once per offline period, and only when a non-empty session exists; without a session
     * no warning is shown.
     */
    public void checkInitialNetwork() {
        if (!getOnline()) {
            if (!notifiedOffline && session != null && !session.isEmpty()) {
                Log.d("LFESTATE",String.format("Initial Network Offline"));
                appListener.showNetworkError();
                notifiedOffline = true;
            }
        }
    }

    /**
     * Only the current listener is replaced, so a late unregister from an older activity leaves a
     * newer registration in place.
     */
    public void unregisterAppListener(AppListener handle) {
        Log.d("LFESETUP",String.format("unRegister AppListener %s",handle));
        if (appListener == handle) {
            appListener = buildNullAppListener();
        }
    }

    /**
     * Keeps the JS bridge in step with this flag.
     */
    public void setDisableOfflineMode(boolean mode) {
        disableOfflineMode = mode;
        lfeJsInterface.setDisableOffline(mode);
    }

    public boolean isDisableOfflineMode() {
        return disableOfflineMode;
    }

    public void setPausedUrl(String url) {
        pausedUrl = url;
    }

    public String getPausedUrl() {
        return pausedUrl;
    }

    public LfeJsInterface getLfeJsInterface() {
        return lfeJsInterface;
    }

    @Override
    public String getSession() {
        return session;
    }

    /**
     * Falls back to the last non-empty session after session has been cleared.
     */
    @Override
    public String getSavedSession() {
        if (session != null) {
            return session;
        }
        else {
            return savedSession;
        }
    }

    /**
     * The string "null" and "" count as no session: the preference is deleted and both web
     * storages are cleared, while savedSession is kept. A real value is saved and persisted, state
     * transitions run in onSessionSet, and once the update is done the timestamp is cleared so
     * favorites refresh at once.
     */
    public void setSession(String sessionValue) {
        session = sessionValue;
        if (sessionValue == null || sessionValue.equals("null") || sessionValue.equals("")) {
            session = null;
            deletePref(SESSION_PREF);
            lfeJsInterface.setSessionStorage(null);
            lfeJsInterface.setLocalStorage(null);
        } else {
            savedSession = sessionValue;
            putStr(SESSION_PREF, sessionValue);
            onSessionSet();
            if (updateComplete) {
                lastFavoritesUpdate = null;
                updateFavorites();
            }
        }
    }

    /**
     * Keeps the token in memory and under its preference key with a synchronous commit, then calls
     * updateHeaders so the listener can pick up the new value.
     */
    public void setAkamaiToken(String value) {
        akamaiToken = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AKAMAI_TOKEN, value);
        editor.commit();
        appListener.updateHeaders();
    }

    /**
     * Until setAkamaiToken is called in this process, this returns the token stored under
     * AKAMAI_TOKEN by an earlier run (null when none is stored) and caches it in the field.
     */
    @Override
    public String getAkamaiToken() {
        if (akamaiToken == null) {
            akamaiToken = getStr(AKAMAI_TOKEN);
        }
        return akamaiToken;
    }

    @Override
    public InputStream openAsset(String filename) throws IOException {
        return getAssets().open(filename);
    }

    public String getKidUIVersion() {
        return kidUIVersion;
    }

    public ProfileServiceProxy getProfileService() {
        return profileService;
    }

    /**
     * Stores the percentage and forwards it to the listener; the log includes the label last set
     * by setStepLabel.
     */
    @Override
    public void onProgress(int value) {
        progress = value;
        Log.d("LFEUPDATE",String.format("Updating %s at %d of 100", updateLabel, progress));
        appListener.onProgress(value);
    }

    @Override
    public void onPostExecute(String step, Set<String> filesAdded) {
        // filesAdded is not forwarded; the message carries only the step name.
        Log.d("LFEUPDATE",String.format("Update Complete for  %s", step));
        // Step handling is moved to the main thread whatever thread the task reports from.
        handler.obtainMessage(UPDATE_STEP, step).sendToTarget();
    }

    /**
     * Written by setStepLabel and read only by the progress log.
     */
    private String updateLabel;
    @Override
    public void setStepLabel(String label) {
        updateLabel = label;
        Log.d("LFEUPDATE",String.format("Set Update Label to %s", label));
        appListener.onProgressLabel(label);
    }

    /**
     * Only the "kidver" entry is kept. Its value forms local KIDUI file names, so "7" gives
     * "/www/KIDUI/index.7.html"; other names are only logged.
     */
    @Override
    public void setVersion(String version, String value) {
        Log.d("LFEUPDATE",String.format("Set %s version to %s", version, value));
        if (version.equals("kidver")) {
            kidUIVersion = value;
        }
    }

    /**
     * getMenuUrl and getStartUrl read the "triple_jump" and "triple_ver" entries of this map.
     */
    @Override
    public void setVersions(Map<String, String> versions) {
        this.versions = versions;
    }

    @Override
    public void setDeprecated(Boolean isDeprecated) {
        deprecated = isDeprecated;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    /**
     * Only "favorites" responses are stored; other types are ignored.
     */
    @Override
    public void setAPIObject(String type, JSONObject response) {
        if (type.equals("favorites")) {
            setFavoritesObject(response);
        }
    }

    @Override
    public void setObjectState(String pkg, FavoritesManager.DownloadState state) {
        favorites.setPackageState(pkg, state);
    }

    /**
     * Runs the task on a new plain thread. The task's callbacks arrive on that thread, and
     * onPostExecute hands completion back to the main thread.
     */
    private void startUpdateThread( Runnable task ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("LFEFAVORTIES",String.format("Start Favorites Task"));
                task.run();
            }
        }).start();
    }
    /**
     * The step string names the step that just finished, and each name starts the next one: null
     * or empty runs the deprecation check, "deprecate" copies assets unless the version is
     * deprecated, "assets" updates resources, and "kidui" finishes. A deprecated version skips
     * straight to updateComplete, so getStartUrl then returns deprecatedUrl.
     */
    public void updateStep(String step, Set<String> filesAdded) {
        if(step==null || step.isEmpty()) {
            new DeprecationCheck(this, this).execute();
        }else if (step.equals("deprecate"))  {
            if(getDeprecated()) {
                updateComplete();
            }
            else {
                startUpdateThread(new CopyAssetsTask(this, this));

            }
        } else if (step.equals("assets")) {
            startUpdateThread(new UpdateResourcesTask(this, this));

        } else if (step.equals("kidui")) {
            updateComplete();
        } else if (step.equals("favorites")) {
            Log.d("LFEUPDATE","Favorites Complete");
        } else {
            Log.d("LFEUPDATE","Unknown Step Completion");
        }
    }

    /**
     * Begins the chain with the null step.
     */
    public void startUpdate() {
        updateStep(null, null);
    }

    /**
     * The flag is set first so onUpdateComplete and the later refresh see it. The double-jump
     * manager is built with the listener current at this moment. The bare Handler binds to the
     * calling thread's looper, which is the main looper when this runs from the UPDATE_STEP
     * message, and the first favorites refresh waits 10,000 ms.
     */
    public void updateComplete() {
        Log.d("LFEUPDATE","Update Complete.  KidUI Ready.");
        updateComplete = true;
        onUpdateComplete();
        appListener.onUIReady();
        doubleJumpManager = new DoubleJumpManagerImpl(this, appListener);
        doubleJumpManager.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFavorites();
            }
        }, 10000);
    }

    /**
     * The first non-empty email is stored and counts as no change. Later, a different email
     * returns true without being stored, since checkForNewParent stores it after the reset. Null
     * or empty emails always return false.
     */
    private boolean newParentEmail(String newEmail) {
        if (newEmail != null && !newEmail.isEmpty()) {
            String prevEmail = prefs.getString("EMAIL", null);
            if (prevEmail == null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("EMAIL", newEmail);
                editor.commit();
            }
            if (prevEmail != null && !prevEmail.equals(newEmail)) {
                return true;
            }
        }
        return false;
    }
    private void setParentEmail(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("EMAIL", value);
        editor.commit();
    }


    /**
     * JS bridge callbacks forward to the listener. loadKidUI sets KID_UI before launching the
     * start page so getStartUrl picks the local KIDUI page, and loadMenu switches only from KID_UI
     * to MENU. onFavoritesChanged clears the timestamp to force a refresh, while
     * lazyFavoritesUpdate still honors the 15-hour gap.
     */
    private LfeJsInterface buildLfeJsInterface() {
        return new LfeJsInterface(this, this) {
            @Override
            void onPurchase(String productId) {
                appListener.purchase(productId);
            }

            @Override
            void onRecoverPurchase() {
                appListener.recoverPurchase();
            }

            @Override
            void loadKidUI() {
                setState(State.KID_UI);
                appListener.onLaunchStartPage();
            }

            @Override
            void loadStartPage() {
                appListener.onLaunchStartPage();
            }

            @Override
            void loadMenu() {
                if (getState().equals(State.KID_UI)) {
                    setState(State.MENU);
                }
                appListener.onLaunchStartPage();
            }

            @Override
            boolean hasFavorite(String pkg, String version, String type) {
                return favorites.checkFavorite(pkg, version, type);
            }

            @Override
            void onFavoritesChanged() {
                lastFavoritesUpdate = null;
                updateFavorites();
            }

            @Override
            void lazyFavoritesUpdate() {
                updateFavorites();
            }

            @Override
            void execute(String script) {
                appListener.executeJs(script);
            }

            @Override
            void showLoadingOverlay(String type) {
                appListener.showOverlay(type);
            }

            @Override
            void hideLoadingOverlay() {
                appListener.hideOverlay();
            }

            @Override
            void setLoadingProgress(int value) {
                appListener.onProgress(value);
            }

            @Override
            void setOrientation(int degrees) {
                appListener.setOrientation(degrees);
            }

            @Override
            void onPlayVideo(String url) {
                appListener.onPlayVideo(url);
            }
        };
    }

    /**
     * There are three guards in order. Nothing runs before the update completes; a call within
     * UPDATEFREQ of the last start is skipped (a start at hour 0 and a call at hour 1 is skipped,
     * a call at hour 16 runs); and a running task only queues a rerun.
     */
    private void updateFavorites() {
        Log.d("LFEFAVORTIES",String.format("updateFavorites"));
        if (!updateComplete) {
            Log.d("LFEFAVORTIES",String.format("updateComplete is false"));
            return;
        }
        if (lastFavoritesUpdate != null) {
            Date now = new Date();
            if (now.getTime() - lastFavoritesUpdate.getTime() < UPDATEFREQ) {
                Log.d("LFEFAVORTIES",String.format("skip update for frequency"));
                return;
            }
        }
        if (favoritesTask != null && favoritesTask.isRunning()) {
            Log.d("LFEFAVORTIES",String.format("Queue Favorites Update"));
            queuedUpdate = true;
            // Clearing the timestamp keeps the queued rerun from being skipped by the frequency
            // check when the running task finishes.
            lastFavoritesUpdate = null;
            return;
        }
        // This listener ignores progress, labels and versions. It stores any API object as the
        // favorites object and, on completion, frees the slot and starts the queued rerun, if any.
        favoritesTask = new UpdateFavoritesTask( this, new UpdateListener() {
            @Override
            public void onProgress(int value) {}

            @Override
            public void onPostExecute(String step, Set<String> filesAdded) {
                Log.d("LFEFAVORTIES",String.format("Favorites Update Complete"));
                favoritesTask = null;
                if (queuedUpdate) {
                    Log.d("LFEFAVORTIES",String.format("Queued Update Exists"));
                    queuedUpdate = false;
                    updateFavorites();
                }
            }

            @Override
            public void setVersions(Map<String, String> versions) {

            }

            @Override
            public void setVersion(String step, String kidver) {

            }

            @Override
            public void setAPIObject(String type, JSONObject response) {
                setFavoritesObject(response);
            }

            @Override
            public void setStepLabel(String label) {

            }

            @Override
            public void setObjectState(String pkg, FavoritesManager.DownloadState state) {
                favorites.setPackageState(pkg, state);
            }

            @Override
            public void setDeprecated(Boolean isDeprecated) {}
        }, favorites
        );
        // The timestamp is set before the thread starts, so calls made while the task runs within
        // the window are throttled.
        lastFavoritesUpdate = new Date();
        // Captures the task in a final local because favoritesTask may be reset to null by the
        // completion callback.
        final UpdateFavoritesTask task = favoritesTask;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("LFEFAVORTIES",String.format("Start Favorites Task"));
                task.run();
            }
        }).start();
    }
    /**
     * Stands in while no activity is registered: UI calls are logged or ignored, checkFreespace
     * reports enough space and getCookie returns an empty string.
     */
    private AppListener buildNullAppListener() {
        return new AppListener() {
            @Override
            public void onUIReady() {
                Log.d("LFEAPP",String.format("onUIReady - null listener"));
            }
            @Override
            public void onProgress(int value) {
                Log.d("LFEAPP",String.format("onProgess %d - null listener", value));
            }
            @Override
            public void onProgressLabel(String value) {
                Log.d("LFEAPP",String.format("onProgessLabel %s - null listener", value));
            }
            @Override
            public void onLaunchStartPage() {
                Log.d("LFEAPP", "onLaunchKidUI - null listener");
            }

            @Override
            public void showNetworkError() {
                Log.d("LFEAPP", "Offline Warning with no Activity");
            }

            @Override
            public void showConnectionError() {
                Log.d("LFEAPP", "Offline Error with no Activity");
            }

            @Override
            public void onShowFreespaceError(int msg) {
                Log.d("LFEAPP", "Freespace Error");
            }

            @Override
            public boolean checkFreespace(long needed, int errormsg) {
                return true;
            }

            @Override
            public void modalDialog(String msg) { }
            @Override
            public void purchase(String productid) {}
            @Override
            public void recoverPurchase() {}
            @Override
            public void onOnlineStatus(boolean ok) {}
            @Override
            public void onReset() {}
            @Override
            public void updateHeaders() {}
            @Override
            public void onAppAdded(String pkg) {}
            @Override
            public void onAppRemoved(String pkg) {}
            @Override
            public void onAppStatusChanged(String pkg, String status) {}
            @Override
            public void onConnectionRequired() {}
            @Override
            public void onScreenLock(boolean locked) {}
            @Override
            public void print(String html) {}
            @Override
            public void onPlayVideo(String videoLink) {}
            @Override
            public void executeJs(String script) { }
            @Override
            public void showOverlay(String type) { }
            @Override
            public void hideOverlay() { }
            @Override
            public String getCookie(String url) { return "";}
            @Override
            public void testTrigger() {};
            @Override
            public void setOrientation(int degrees) {};
        };
    }

    /**
     * pair is split on "=" and needs at least two parts; only the first two are used. Example:
     * "a=b" on a URL without "a" appends a=b with encoding; if "a" is already a query parameter,
     * or pair is "a" alone or null, the URL is returned unchanged.
     */
    private String addUrlParam(String url, String pair) {
        if (pair != null) {
            String [] entries = pair.split("=");
            if (entries.length > 1) {
                Uri uri = Uri.parse(url);
                if (!uri.getQueryParameterNames().contains(entries[0])) {
                    url = uri.buildUpon()
                         .appendQueryParameter(entries[0], entries[1])
                         .build()
                         .toString();
                }
            }
        }
        return url;
    }

    private String addProfileParam(String url, String tag, int value) {
        return addProfileParam(url, tag, String.valueOf( value ));
    }

    /**
     * A null value adds nothing and is only logged, so a missing profile field leaves its
     * parameter out.
     */
    private String addProfileParam(String url, String tag, String value) {
        if (value != null) {
            url = addUrlParam(url, tag + "=" + value);
        }
        else {
            Log.d("LFESTATE", String.format("Can not find value for %s", tag));
        }
        return url;
    }

    /**
     * Start parameters are appended once and then cleared, so only the first URL built after
     * setStartParams carries them. On the device, ten parameters come from the profile service,
     * and the model goes through mapModel. Elsewhere only the default locale is added, with "-"
     * replaced by "_".
     */
    public String addLFDeviceParams(String url) {
        url = addUrlParam(url, startParams);
        startParams = null;
        if (isEpic()) {
            url = addProfileParam(url, "UPCLocale", profileService.getSystemLocale());
            url = addProfileParam(url, "UPCInstallLocale", profileService.getSystemLocale());
            url = addProfileParam(url, "UPCServiceSession", profileService.getSessionToken());
            url = addProfileParam(url, "UPCDevice", profileService.getDeviceSerialNumber());
            url = addProfileParam(url, "devCRMId", profileService.getDevId());
            url = addProfileParam(url, "parentCRMId", profileService.getDevOwnerId());
            url = addProfileParam(url, "emailAddress", profileService.getParentEmail());
            url = addProfileParam(url, "UPCCallerId", profileService.getCallerId());
            url = addProfileParam(url, "UPCDeviceType", profileService.getDevServiceCode());
            url = addProfileParam(url, "UPCModel", mapModel( profileService.getDeviceProductVariant()));
        } else {
            url = addProfileParam(url, "UPCLocale", Locale.getDefault().toString().replace("-", "_"));
        }
        return url;
    }

    public String getEpicLandingpageUrl() {
        return addLFDeviceParams(landingpageUrl);
    }

    public void setState(State newState) {
        state = newState;
    }

    public State getState() {
        return state;
    }

    /**
     * True only when offline, a parent email is known and the state is SERVICES_READY, MENU or
     * KID_UI.
     */
    public boolean isRunnableOffline() {
        List<State> offlineStates = Arrays.asList(State.SERVICES_READY, State.MENU, State.KID_UI);
        return !getOnline() && hasParentAccount() && offlineStates.contains(state);
    }

    /**
     * Precedence: deprecated gives deprecatedUrl, and missing data consent gives about:blank.
     * Offline-capable states then get local pages, with SERVICES_READY first promoted to the
     * flavor state. Otherwise, with no session or in SERVICES_READY, the device goes to login.html
     * once updated, and everyone else goes to the landing page with parameters. With a session,
     * MENU and KID_UI map to local pages. A null result means no page is chosen yet.
     */
    public String getStartUrl() {
        String url;
        if (deprecated) {
            return deprecatedUrl;
        } else if (!getAcceptData()) {
            return "about:blank";
        }

        if (isRunnableOffline()) {
            if (state.equals(State.SERVICES_READY)) {
                setState(getStartingUIState());
            }
            if (state.equals(State.MENU)) {
                url = getMenuUrl();
            } else if (state.equals(State.KID_UI)) {
                url = buildLocalUrl("/www/KIDUI/index." + getKidUIVersion() + ".html");
            } else {
                url = null;
            }
        } else if (getSession() == null ||  state.equals(State.SERVICES_READY)) {
            // The last two tests make network requests on the calling thread, and && order keeps
            // them from running unless the cheaper checks pass.
            if (isEpic() && getOnline() && hasParentAccount() && hasKids() && hasEpicSubscription()) {
                if (updateComplete) {
                    url = webRoot + "login.html";
                    setState(getStartingUIState());
                } else {
                    url = null;
                }
            } else {
                url = addLFDeviceParams(landingpageUrl);
            }
        } else {
            if (state.equals(State.MENU)) {
                // Example: versions "menu" and "2" give the local path "/www/menu.2/index.html" on
                // the loopback server.
                url = buildLocalUrl(String.format("/www/%s.%s/index.html", versions.get("triple_jump"), versions.get("triple_ver")));
            } else if (state.equals(State.KID_UI)) {
                url = buildLocalUrl("/www/KIDUI/index." + getKidUIVersion() + ".html");
            } else if (state.equals(State.WAITING_FOR_UPDATE)) {
                url = null;
            } else {
                url = null;
            }
        }
        Log.d("LFESTATE",String.format("getStartUrl  %s",url) );
        return url;
    }

    /**
     * Runs the cookie request off the calling thread; onSessionSet uses this after each later
     * session change.
     */
    public void setDRMCookiesThread() {
        new Thread(new Runnable() {
                @Override
                public void run() {
                    setDRMCookies();
                }
            }).start();
    }

    /**
     * The request is made for the cookies it sets; its response is dropped, and the listener's
     * cookie value for the content page is logged. An IOException is only logged.
     */
    public void setDRMCookies() {
        try {
            InmonClient inmon = new InmonClient(this);
            inmon.getString("sso/subscribed?keep=true");
            Log.i("LFEINFO",String.format("Cookies: %s", getCookie("https://lfecontent.sybevik.com/index.html")));
        } catch (IOException e) {
            Log.d("LFEERROR","Unable to set drm cookies");
        }
    }

    /**
     * Returns null until setVersions has supplied the version map.
     */
    public String getMenuUrl() {
        if(versions == null) {
            return null;
        }
        String url = buildLocalUrl(
            String.format("/www/%s.%s/index.html", versions.get("triple_jump"), versions.get("triple_ver")));
        return url;
    }

    /**
     * Acts only from INIT. No session gives SERVICES_READY, a session with the update done gives
     * the flavor state, and a session with the update pending gives WAITING_FOR_UPDATE.
     */
    private void onServicesReady() {
        Log.d("LFESTATE",String.format("OnServicesReady %s", state));
        if (state.equals(State.INIT)) {
            if (session == null) {
                setState(State.SERVICES_READY);
            } else {
                if (updateComplete) {
                    setState(getStartingUIState());
                } else {
                    setState(State.WAITING_FOR_UPDATE);
                }
            }
        }
        Log.d("LFESTATE",String.format("OnServicesReady -> %s", state));
    }

    /**
     * INIT is skipped, which covers the session restored in onCreate. Later sessions fetch cookies
     * in the background and move to WAITING_FOR_UPDATE or to the flavor state, depending on the
     * update flag.
     */
    private void onSessionSet() {
        Log.d("LFESTATE",String.format("OnSessionSet %s", state));
        if (state.equals(State.INIT)) {
            //do nothing
        } else {
            setDRMCookiesThread();
            if (!updateComplete) {
                setState(State.WAITING_FOR_UPDATE);
            } else {
                setState(getStartingUIState());
            }
        }
        Log.d("LFESTATE",String.format("OnSessionSet -> %s", state));
    }

    /**
     * The retina config copy runs on every completion. The state moves only from
     * WAITING_FOR_UPDATE: an online device without a subscription goes back to SERVICES_READY, and
     * every other case gets the flavor state. The subscription test is a network request.
     */
    private void onUpdateComplete() {
        Log.d("LFESTATE", String.format("OnUpdateComplete %s", state));
        if(shouldForceNonRetina()){
            fixRetinaJsfor32Bit();
        }
        if (state.equals(State.WAITING_FOR_UPDATE)) {
            if (isOnline && isEpic() && !hasEpicSubscription()) {
                setState(State.SERVICES_READY);
            } else {
                setState(getStartingUIState());
            }
        }
        Log.d("LFESTATE", String.format("OnUpdateComplete -> %s", state));
    }

    /**
     * Overwrites the retina config with the plain one. If either file is not found its path is "",
     * the stream constructor throws FileNotFoundException, and the error is only printed.
     */
    private void fixRetinaJsfor32Bit(){
        String pcConfig = findConfigFile("pc-config");
        String pcConfigRetina = findConfigFile("pc-config-retina");

        try {
            copyFile(pcConfig, pcConfigRetina);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The pattern needs a dot right after the name, so "pc-config" does not match
     * "pc-config-retina.1.json". When several files match, the first in listFiles order is used;
     * that order is not defined. No match, or no directory, gives "".
     */
    private String findConfigFile(String configName) {
        String directoryPath = this.getFilesDir() + "/www/KIDUI";
        File directory = new File(directoryPath);

        if (directory.exists() && directory.isDirectory()) {
            final Pattern p = Pattern.compile(configName + "\\..*\\.json");
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    Matcher m = p.matcher(file.getName());
                    return m.matches();
                }
            });

            if (files.length > 0) {
                return files[0].getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * FileOutputStream truncates the destination, and transferTo copies source.size() bytes from
     * offset 0.
     */
    private void copyFile(String sourcePath, String destinationPath) throws IOException{
        try (FileInputStream fis = new FileInputStream(sourcePath);
             FileOutputStream fos = new FileOutputStream(destinationPath)) {
              FileChannel source = fis.getChannel();
              FileChannel destination = fos.getChannel();
              source.transferTo(0, source.size(), destination);
              fis.close();
              fos.close();
        }
    }

    /**
     * Returns to SERVICES_READY from any state.
     */
    private void onReset() {
        Log.d("LFESTATE",String.format("OnReset %s", state));
        setState(State.SERVICES_READY);
        Log.d("LFESTATE",String.format("OnReset -> %s", state));
   
    }
    /**
     * Acts only on a change from offline, and online means the reachability probe passed, not just
     * a link. With no session the start page is relaunched; with one, web local storage is cleared
     * and the menu is told it is online. Favorites are refreshed regardless of the frequency gap,
     * and the offline warning is re-armed.
     */
    public void onWifiConnected() {
        Log.d("LFESTATE", "WIFI connected");

        if (!getOnline()) {
            setOnline(getNetworkState());
            if (getOnline()) {
                if (getSession() == null) {
                    appListener.onLaunchStartPage();
                } else {
                    lfeJsInterface.setLocalStorage(null);
                    if (state.equals(State.MENU)) {
                        appListener.onOnlineStatus(true);
                    }
                }
                lastFavoritesUpdate = null;
                updateFavorites();
                notifiedOffline = false;
            }
        }
    }

    /**
     * Ignored while paused and when already offline. The reaction depends on state: the kid UI
     * shows an error and relaunches the start page, the menu is told it is offline, no session
     * means a connection is required, and any other case only shows a warning.
     */
    public void onWifiLost() {
        Log.d("LFESTATE", "WIFI lost");

        if (paused) {
            return;
        }
        if (getOnline()) {
            setOnline(false);
            if (state.equals(State.KID_UI)) {
                appListener.showNetworkError();
                appListener.onLaunchStartPage();
            } else if (state.equals(State.MENU)) {
                appListener.onOnlineStatus(false);
                appListener.showNetworkError();
            } else if (session == null) {
                appListener.onConnectionRequired();
            } else {
                appListener.showNetworkError();
            }
        }
    }

    /**
     * Marks offline without probing, shows the connection error and relaunches the start page,
     * unless paused.
     */
    public void forceOffline() {
        if (!paused) {
            Log.d("LFESTATE", "Force Offline");
            setOnline(false);
            appListener.showConnectionError();
            appListener.onLaunchStartPage();
        }
    }

    /**
     * Broadcasts without extras are ignored. A connected active network goes to onWifiConnected,
     * which does nothing when already online; the no-connectivity extra goes to onWifiLost;
     * anything else is treated as still connecting.
     */
    private BroadcastReceiver buildNetworkReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getExtras() != null) {
                    String action = intent.getAction();
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                        onWifiConnected();
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        onWifiLost();
                    } else {
                        Log.d("LFESTATE","WIFI connecting");
                    }
                }
            }
        };
    }

    public boolean getOnline() {
        return isOnline;
    }

    /**
     * The probe runs on its own thread, but join blocks the caller until it finishes, at least up
     * to the 5,000 ms connect timeout. The result comes back through the isReachable field. If the
     * wait is interrupted, the field's previous value is returned.
     */
    public boolean isReachable(String url) {
        try {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    checkConnectionWithProtocol(url,"https");
                }});
            thread.start();
            thread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return isReachable;
    }

    /**
     * Only HTTP 503 counts as unreachable; any other status, 404 or 500 included, counts as
     * reachable. Any IOException, including a connect timeout, counts as unreachable.
     */
    private void checkConnectionWithProtocol(String url, String protocol) {
            HttpURLConnection connection = null;

            try {
                // Every "https" substring becomes the given protocol; with "https" the URL is
                // unchanged.
                url = url.replace("https", protocol);
                URL urlObj = new URL(url);
                connection  = (HttpURLConnection) urlObj.openConnection();
                connection .setRequestMethod("GET");
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(5000);
                connection.setDoInput(true);
                connection.connect();
                int code = connection.getResponseCode();

                // Check the response code
                isReachable = (code == HttpURLConnection.HTTP_UNAVAILABLE) ? false : true;
            } catch (ProtocolException e) {
                e.printStackTrace();
                isReachable = false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                isReachable = false;
            } catch (IOException e) {
                e.printStackTrace();
                isReachable = false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
    }

    public void setOnline(boolean value) {
        isOnline = value;
    }

    /**
     * Probes reachability as well and stores the result in isOnline.
     */
    public boolean getNetworkState() {
        return (isOnline = getNetworkState(true));
    }

    /**
     * An active connected network is needed first, and then, if asked, a probe of apiRoot +
     * "setup". So a connected network whose server answers 503 reports offline.
     */
    public boolean getNetworkState(boolean checkReachable) {
        Log.d("LFESTATE",String.format("getNetworkState"));
        boolean result = false;
        boolean wasConnected = getOnline();
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        Log.d("LFESTATE", String.format("getNetworkState network State %s",(activeNetwork == null) ? "null" : activeNetwork.getState().name()));
        if (activeNetwork == null) {
            result = false;
        } else {
            result = activeNetwork.isConnected();
            Log.d("LFESTATE", String.format("getNetworkState connected %b",result));
            if (result && checkReachable) {
                result = isReachable(apiRoot + "setup");
                Log.d("LFESTATE", String.format("getNetworkState isReachable %b", result));
            }
        }
        Log.d("LFESTATE",String.format("getNetworkState result %b",result));
        return result;
    }

    private void setFavoritesObject(JSONObject response) {
        favorites.setFavoritesObj(response);
    }

    public String getFavoritesString() {
        return favorites.getFavoritesString();
    }

    public String getThumbPath(String pkg) throws JSONException {
        return favorites.getImagePath(pkg);
    }

    public String getAudioPath(String pkg) throws JSONException {
         return favorites.getAudioPath(pkg);
    }

    /**
     * The URL manager content provider is tried first, with endpoint as the selection, and column
     * 0 of its first row wins. Otherwise a UrlResolver, built once per initURLs from
     * readEnvironment and the endpoint resource, is asked with defVal as fallback. Without a
     * content resolver, defVal comes back unchanged.
     */
    private String resolveURL(String endpoint, String defVal) {
        UrlResolver api = null;
        ContentResolver cr = getContentResolver();
        if (cr != null) {
            final String PROVIDER_NAME = "com.sybevik.urlmanager.provider";
            final String PROVIDER_URL = "content://" + PROVIDER_NAME + "/urls";
            final String[] PROJECTION = new String[]{"URL"};
            Cursor c = cr.query(Uri.parse(PROVIDER_URL),
                    PROJECTION,
                    endpoint,
                    null,
                    null);

            if (c != null && c.moveToFirst()) {
                defVal = c.getString(0);
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
                api = urlApi;
                if (api == null) {
                    environment = readEnvironment();
                    api = new UrlResolver(environment, getResources().getString(R.string.endpoint_url));
                    urlApi = api;
                }
                defVal = api.getUrl(endpoint, defVal);
            }
        }
        return defVal;
    }

    /**
     * urlApi is reset so a fresh resolver is built on each call. webRoot is the KIDUI URL with
     * "index.html" removed, and environment is then parsed from webRoot, replacing any value
     * readEnvironment stored.
     */
    public void initURLs() {
        urlApi = null;
        landingpageUrl = resolveURL("LALanding",
                getResources().getString(R.string.default_landing_url));
        apiRoot = resolveURL("WebServices",
                getResources().getString(R.string.default_api_root));
        kiduiUrl = resolveURL("SybeVikAcademy",
                getResources().getString(R.string.default_kidui_url));
        deprecatedUrl = resolveURL("MustUpdate",
                getResources().getString(R.string.default_must_update_url));
        webRoot = kiduiUrl.replace("index.html", "");
        environment = parseEnvironment(webRoot);
        webRootUri = Uri.parse(webRoot);
    }

    /**
     * Group 1 is greedy, so it runs to the last hyphen that still has a dot after it. A root whose
     * host starts with "qa-content." yields "qa". Without a match, the env resource is used with
     * hyphens removed.
     */
    private String parseEnvironment(String url) {
        Matcher m = Pattern.compile( "^https?://(.*)-.*\\." ).matcher(url);
        if (m.find()) {
            return m.group(1);
        }
        return getResources().getString(R.string.env).replace("-", "");
    }

    @Override
    public String getWebRoot() {
        return webRoot;
    }

    @Override
    public String getDJRoot() {
        return getResources().getString(R.string.default_dj_root);
    }
    @Override
    public String getMenuPackageName() {
        return getResources().getString(R.string.menu_package);
    }
    @Override
    public String getMenuPackageVersion() {
        return getResources().getString(R.string.menu_version);
    }

    @Override
    public String getApiRoot() {
        return apiRoot;
    }

    public String getKiduiUrl() {
        return kiduiUrl;
    }

    /**
     * "prod" gives an empty prefix; any other environment such as "qa" gives "qa-".
     */
    public String getEnvironmentPrefix() {
        if (environment.equals("prod")) {
            return "";
        }
        return environment + "-";
    }
    /**
     * Every write below uses commit, which writes synchronously on the calling thread.
     */
    @Override
    public void putStr(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    @Override
    public String getStr(String name) {
        return prefs.getString(name, null);
    }

    @Override
    public void putJSON(String name, JSONObject value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value.toString());
        editor.commit();
    }

    /**
     * Returns null both for a missing key and for stored text that does not parse as JSON.
     */
    @Override
    public JSONObject getJSON(String name) {
        JSONObject obj = null;
        try {
            String str = prefs.getString(name, null);
            if (str != null) {
                obj = new JSONObject(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }


    @Override
    public void deletePref(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        editor.commit();
    }

    /**
     * null is ignored, so an earlier pair is kept until addLFDeviceParams consumes it.
     */
    public void setStartParams(String params) {
        if (params != null) {
            Log.d("LFESTATE", "StartParams = " + params);
            startParams = params;
        }
    }

    public String getDownloadInfo() {
        return favorites.getDownloadStatusString();
    }

    /**
     * Reads a system property through reflection because the properties class is hidden from apps.
     * Any reflective failure returns defaultValue, and readEnvironment treats both null and empty
     * as unset.
     */
    private String getSystemProperty(String propertyName,String defaultValue){
        String propertyValue=defaultValue;
        try{
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", new Class<?>[]{String.class});
            propertyValue = (String)getMethod.invoke(null,new Object[]{propertyName});

        }  catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (InvocationTargetException e) {
            e.printStackTrace();
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return propertyValue;
    }

    /**
     * Lookup order: the system property, then the first line of the app-private file "env", then
     * the env resource with hyphens removed. The early return inside the inner try still runs its
     * finally, so both streams are closed.
     */
    private String readEnvironment() {
        String env = getSystemProperty("persist.sybevik.env", null);
        try {
            if (env == null || env.isEmpty()) {
                FileInputStream fis = null;
                DataInputStream dis = null;
                try {
                    fis = openFileInput("env");
                    dis = new DataInputStream(fis);
                    String line = dis.readLine();
                    if (line != null) {
                        return line;
                    }
                } catch (FileNotFoundException e) {
                    Log.d("LFEINFO", "env file not found.");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (env == null || env.isEmpty()) ? getResources().getString(R.string.env).replace("-", "") : env;
    }

    public void modalDialog(String msg) {
        appListener.modalDialog(msg);
    }

    /**
     * Returns "" if the package info cannot be read.
     */
    @Override
    public String getAppVersion() {
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Device builds are recognized by either of two markers in the product name or by the device
     * name prefix; the result decides the profile-service code paths throughout.
     */
    @Override
    public Boolean isEpic() {
        String product = Build.PRODUCT.toLowerCase();
        String device = Build.DEVICE.toLowerCase();
        return product.contains("epic") || product.contains("sybevik") ||
                device.startsWith("uyt");
    }

    /**
     * True below Android 10 (API Q), or for the "goog" channel on the "32" architecture;
     * onUpdateComplete then replaces the retina config.
     */
    public Boolean shouldForceNonRetina(){
        return (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q ||
                (getChannel().equals("goog") &&
                        getArchitecture().equals("32")));
    }

    @Override
    public Boolean isKidiBuzz() {
        return getChannel().equals("kdbz") || getChannel().equals("kdb3");
    }
    @Override
    public String getChannel() {
        return getResources().getString(R.string.channel);
    }

    @Override
    public String getArchitecture() {
        return getResources().getString(R.string.architecture);
    }

    /**
     * The device build needs no consent. Otherwise consent is needed when the hardware reports
     * telephony or a mobile network entry with a known state.
     */
    private Boolean needsAcceptData() {
        if (isEpic()) {
            return false;
        }
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.getState() != NetworkInfo.State.UNKNOWN) {
            return true;
        }
        return false;
    }

    /**
     * When consent is not needed the result is always true. Otherwise only the stored string
     * "true" counts, so a missing preference means no consent and getStartUrl returns about:blank.
     */
    public Boolean getAcceptData() {
        if (needsAcceptData == null) {
            needsAcceptData = needsAcceptData();
        }
        if (!needsAcceptData) {
            return true;
        }

        String data = getStr(ACCEPT_DATA);
        return (acceptData = (data != null && data.equals("true")));
    }

    /**
     * Stored as "true" or "false" text, the form getAcceptData compares against.
     */
    public void setAcceptData(Boolean value) {
        String data;
        data = (value) ? "true": "false";
        putStr(ACCEPT_DATA, data);
        acceptData = value;
    }

    public void signUpEvent(String user, String method) {
        JSONObject ev = new JSONObject();
        try {
            ev.put("user_id",user);
            ev.put("registration_method",getChannel());
            ev.put("origin", (isEpic()) ? "Epic" : "Android");
            ev.put("currency",method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void testTrigger() {
        appListener.testTrigger();
    }

    /**
     * Returns null off the device or before the profile service exists.
     */
    public String getDeviceToken() {
        if (isEpic() && profileService != null) {
            return profileService.getSessionToken();
        }
        return null;
    }

    @Override
    public String getDeviceSession() {
        return this.profileService.getSessionToken();
    }

    /**
     * Values below 1 are raised to 1: 0 and -1 give 1, 3 stays 3.
     */
    @Override
    public int getActiveDeviceProfile() {
        int active = this.profileService.getActiveProfile();
        return active < 1 ? 1 : active;
    }


    /**
     * False while the service is not connected, or when it has no email or an empty one.
     */
    private boolean hasParentAccount() {
        boolean hasAccount = false;
        if (profileServiceConnected) {
            String email = profileService.getParentEmail();
            hasAccount = !(email == null || email.isEmpty());
        }
        return hasAccount;
    }

    public void setChildID(long id) {
        childID = id;
    }

    @Override
    public Long getChildID() {
        return childID;
    }

    public void setUiContext(String context) {
        uiContext = context;
    }

    @Override
    public String getUiContext() {
        return uiContext;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String agent) {
        Log.d("LFESTATE",String.format("useragent = %s ", agent));
        userAgent = agent;
    }

    @Override
    public String getDeviceSerial() {
        return profileService.getDeviceSerialNumber();
    }

    @Override
    public Boolean isCustomUrl() {
        return customUrlMode;
    }

    public void setCustomUrlMode(Boolean value) {
        Log.d("LFESTATE", "customeUrlMode " + value);
        customUrlMode = value;
    }

    public void setPaused(Boolean value) {
        paused = value;
    }

    public Boolean getPaused() {
        return paused;
    }

    public HttpServer getHttpServer() {
        return httpServer;
    }

    /**
     * Depends on the registered listener; the no-op listener returns "".
     */
    @Override
    public String getCookie(String url) {
        return appListener.getCookie(url);
    }

    @Override
    public String getZippedKiduiVersion() {
        return getResources().getString(R.string.kidui_version);
    }
    @Override
    public String getZippedSDKVersion() {
        return getResources().getString(R.string.sdk_version);
    }

    /**
     * Remote copy under webRoot; the local one is under the served files directory.
     */
    @Override
    public JSONObject getRemoteDeployJson() {
        JsonUtil jsonUtil = new JsonUtil(this);
        JSONObject jsonObject = jsonUtil.loadJSONFromPath(getWebRoot() + "deploy.json");
        return jsonObject;
    }

    @Override
    public JSONObject getLocalDeployJson() {
        JsonUtil jsonUtil = new JsonUtil(this);
        JSONObject jsonObject = jsonUtil.loadJSONFromPath(getFilesDir() + "/www/deploy.json");
        return jsonObject;
    }

    /**
     * Runs on the main looper, so updateStep and the state changes it causes always happen on the
     * main thread, whichever thread reported the step.
     */
    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_STEP:
                    String step = (String) msg.obj;
                    updateStep(step, null);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
            }
        };
    }

    /**
     * The start_flavor resource "menu" selects MENU; any other value selects KID_UI.
     */
    public State getStartingUIState() {
        if (getResources().getString(R.string.start_flavor).equals("menu")) {
            return State.MENU;
        } else {
            return State.KID_UI;
        }
    }

    public boolean hasStartingMenu() {
        return getResources().getString(R.string.start_flavor).equals("menu");
    }

    /**
     * Counts as installed only when the package exists and its label is not "Market".
     */
    public static boolean isGooglePlayInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled;
        try {
            android.content.pm.PackageInfo info =
                    pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            isInstalled = (label != null && !label.equals("Market"));
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static boolean isAmazonStoreInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled;
        try {
            android.content.pm.PackageInfo info =
                    pm.getPackageInfo("com.amazon.venezia", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            isInstalled = (label != null && !label.equals("Market"));
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * The device and the two channel variants from isKidiBuzz have no store. Otherwise the
     * installer record decides first, then whichever store app is installed, and last the channel
     * resource. Errors reading the installer are logged and fall through to the later checks.
     */
    public String getStoreType() {
        String storeId = null;
        String installer = null;

        if (isEpic()) {
            return null;
        }

        if (isKidiBuzz()) {
            return null;
        }
        try {
            installer = getPackageManager().getInstallerPackageName(getPackageName());
        } catch (Exception e) {
            Log.d("LFESTATE","PackageManager error while selecting store");
        }
        if ("com.android.vending".equals(installer)) {
           storeId = "goog";
        } else if ("com.amazon.venezia".equals(installer)) {
            storeId = "amzn";
        } else if (isGooglePlayInstalled(this)) {
            storeId = "goog";
        } else if (isAmazonStoreInstalled(this)) {
            storeId = "amzn";
        }
        else {
            storeId = getResources().getString(R.string.channel);
        }
        return storeId;
    }
    public void print(String html) {
        appListener.print(html);
    }

    /**
     * On the device the profile service supplies the locale; elsewhere it is the default locale
     * with "-" replaced by "_".
     */
    @Override
    public String getLocale() {
        if (isEpic()) {
                return profileService.getSystemLocale();
        }
        return Locale.getDefault().toString().replace("-", "_");
    }

    /**
     * Authenticated request for the children list; any non-empty array counts as having kids.
     */
    private Boolean hasKids() {
        Boolean result = false;
        InmonClient inmon = new InmonClient(this);
        inmon.setSession(profileService.getSessionToken());
        JSONArray kids = inmon.getArray("children?source=LFE");
        if (kids.length() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * The subscription counts as present when the response object has a "token" key.
     */
    private Boolean hasEpicSubscription() {
        Boolean result = false;
        InmonClient inmon = new InmonClient(this);
        inmon.setSession(profileService.getSessionToken());
        JSONObject response = inmon.get("sso/subscribed?keep=true");
        if (response.has("token") ) {
            result = true;
        }
        return result;
    }
    private void handleUncaughtException(Thread thread, Throwable e) {
        Log.d("LFEERROR", "Bad Error Occurred");
        eventReportingDelegate.reportException(e);
    }

    public void reportError(String name, String description) {
        eventReportingDelegate.reportError(name,description);
    }

    public void reportEvent(String name, String description) {
        eventReportingDelegate.reportEvent(name,description);
    }

    public void sendKochavaEvent(String eventName) {

    }

    /**
     * Strips "/index.html" so any URL under the versioned menu directory matches; for example, a
     * page "app.html" beside the menu index matches.
     */
    boolean isMenuUrl(String url) {
        String menuUrl = getMenuUrl().replace("/index.html", "");
        return (url != null && url.startsWith(menuUrl));
    }

    /**
     * True only for URLs whose parsed host is the loopback address; null and unparsable URLs give
     * false.
     */
    boolean isLocalPage(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return LOCALHOST.equals(uri.getHost());
        } catch (URISyntaxException uri) {
           uri.printStackTrace();
        } catch (NullPointerException ne) {
           ne.printStackTrace();
        }
        return false;
    }

    boolean isLegalPath(String url) {
        if (url.contains("legal-reference")) {
            return true;
        }
        return false;
    }

    /**
     * Matches remote pages under "/lfe/" followed by the menu package name, or remote KIDUI index
     * pages, on hosts containing the marker in the patterns.
     */
    boolean isRemoteKidUI(String url) {
        return (Pattern.matches("^http.*sybevik.*/lfe/" + getString(R.string.menu_package) + ".*",url) ||
                Pattern.matches("^http.*sybevik.*KIDUI\\/index.*", url));
    }

    private boolean isLocalKidUI(String url, MainActivity main) {
        return Pattern.matches(".*KIDUI\\/index.*", url) && isLocalPage(url);
    }

    /**
     * A URL is a parent page when its host differs from both the web root's host and the loopback
     * address. A URL without a host, such as about:blank, is not one.
     */
    boolean isParentPage(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (host != null && (!host.equals(webRootUri.getHost()) && !host.equals(LOCALHOST))) {
                return true;
            }
        } catch (URISyntaxException uri) {
            Log.d("LFEINFO","URI Syntax error " + url);
        } catch (NullPointerException ne) {
            Log.d("LFEINFO","URI Null error ");
        }
        return false;
    }

    /**
     * A landing page is a parent page whose path contains "academy/landing".
     */
    boolean isLandingPage(String url) {
        if (isParentPage(url)) {
            try {
                URL uri = new URL(url);
                return (uri.getPath().contains("academy/landing"));
            } catch (MalformedURLException me) {
                me.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public SSLSocketFactory getSocketFactory(){return socketFactory;}

    public void screenLock(boolean lock) {
        appListener.onScreenLock(lock);
    }

    /**
     * doubleJumpManager exists only after updateComplete, so these calls need the update finished;
     * slug is not used.
     */
    public void launch(String packageId, String slug) {
        doubleJumpManager.launchPackage(packageId);
    }
    public void installPackage(String packageId) {
        doubleJumpManager.install(packageId);
    }
    public void uninstallPackage(String packageId) {
        doubleJumpManager.uninstall(packageId);
    }

    public String getDJCatalog() {
        return doubleJumpManager.getCatalogJson();
    }
    /**
     * Model 34 maps to 3; any other value passes through unchanged.
     */
    private int mapModel(int model) {
        int result;
        switch (model) {
            case 34:
                result = 3;
                break;
            default:
                result = model;
                break;
        }
        return result;
    }
}
