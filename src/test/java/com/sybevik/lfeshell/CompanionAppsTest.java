/*
 * Drives the page's lfand bridge on an Epic device to check the companion-app catalog, install and
 * uninstall, launching, package broadcasts and download progress. Helpers register packages and
 * launcher activities in the shadow package manager, read the catalog JSON into a sorted map, find
 * the sync service start, and send package broadcasts before draining the main looper. Each test
 * calls launch() first, so the app, MainActivity and its web view exist before the bridge is used.
 * Package events and download states are checked through the last script the web view evaluated,
 * built from EVENT.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Runs as an Epic device: the install is recorded under the profile service's serial and session. */
public class CompanionAppsTest extends AppTestBase {
    /**
     * Two catalog package ids. Right after launch, the catalog test expects the first to be
     * INSTALLED and the second to be NONE.
     */
    static final String MATHPOP = "com.sybevik.dj.mathpop", SONGS = "com.sybevik.dj.music.songs";
    /**
     * Script the page receives for a package event. The package id comes first, then the event
     * word or a percentage.
     */
    static final String EVENT = "LFDJ.packageEvent(\"%s\", \"%s\");";

    @Override
    protected boolean epic() {
        // True makes AppTestBase set the device up as Epic, and the serial that installs and the
        // sync intent carry depends on that.
        return true;
    }

    /**
     * Registers the package with the shadow package manager, then gives it a launcher activity
     * named Play so launching has an activity to start.
     */
    private ComponentName installApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        return addLauncherActivity(pkg, "Play");
    }

    /**
     * Adds an activity named pkg.name with a MAIN/LAUNCHER intent filter. Calling this again for a
     * name already present adds no second activity.
     */
    private ComponentName addLauncherActivity(String pkg, String name) {
        ComponentName play = new ComponentName(pkg, pkg + "." + name);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(play);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(play, filter);
        return play;
    }

    /**
     * Parses the bridge's catalog JSON into a map from packageId to status. TreeMap sorts by id,
     * so toString() has a fixed order and the catalog test can compare it as one string.
     */
    private Map<String, String> catalog() throws Exception {
        JSONArray packages = new JSONObject(lfand().getCatalog()).getJSONArray("packages");
        Map<String, String> status = new TreeMap<>();
        for (int i = 0; i < packages.length(); i++) {
            status.put(packages.getJSONObject(i).getString("packageId"), packages.getJSONObject(i).getString("status"));
        }
        return status;
    }

    /**
     * Returns the first started service whose action is SYNC_STATE, or null when none was started.
     * The refusal test uses the null to prove no sync began.
     */
    private Intent sync() {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "sybevik.intent.action.SYNC_STATE".equals(i.getAction())).findFirst().orElse(null);
    }

    /**
     * The package id travels as the scheme-specific part of a package: URI, which is what
     * PackageEventReceiver reads. Idling the main looper delivers the broadcast before the
     * caller's assert runs.
     */
    private void broadcast(String action, String pkg, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void catalogCarriesStatusesAndLeavesOutAppsTheParentDisallows() throws Exception {
        launch();
        // After SONGS is installed through the shadow package manager, the next catalog read
        // reports it as INSTALLED.
        assertEquals("{com.sybevik.dj.mathpop=INSTALLED, com.sybevik.dj.music.songs=NONE}", catalog().toString());
        installApp(SONGS);
        assertEquals("INSTALLED", catalog().get(SONGS));
    }

    @Test
    public void installRecordsAtServerStartsDrmSyncAndTellsThePage() {
        launch();
        lfand().install(MATHPOP);
        assertEquals("[" + MATHPOP + "@EP12345678058A1234]", server.installs().toString());
        Intent sync = sync();
        assertEquals("EP12345678058A1234", sync.getStringExtra("serial-nbr"));
        assertEquals(String.format(EVENT, MATHPOP, "DOWNLOADING"), web().getLastEvaluatedJavascript());
    }

    @Test
    public void installIsRefusedForUnknownAppsAndWithoutRoom() throws Exception {
        launch();
        // This id is not in the catalog, so nothing may be recorded or synced for it.
        lfand().install("com.other.app");
        // A catalog app bigger than any disk: the free-space check refuses it.
        File file = new File(app.getFilesDir(), "dj/data/catalog/catalog-AND1-en_us.json");
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("50000000", "4000000000000000"));
        lfand().getCatalog();
        lfand().install(MATHPOP);
        // Neither refused install reached the server or started a sync, and the latest dialog
        // shows the free-space message.
        assertTrue(server.installs().isEmpty());
        assertNull(sync());
        assertEquals(app.getString(R.string.dj_freespace_error_msg), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void packageEventsReachThePageOfTheRecreatedActivity() {
        launch();
        // A second MainActivity is built after launch. web() reads through the reassigned main
        // field, so every later event must reach the newest activity's page.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        broadcast(Intent.ACTION_PACKAGE_ADDED, MATHPOP, false);
        assertEquals(String.format(EVENT, MATHPOP, "added"), web().getLastEvaluatedJavascript());
        // PackageEventReceiver drops a removal marked as replacing, and an added event for a
        // package outside the catalog is not forwarded. The last script therefore stays the
        // MATHPOP added event.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, MATHPOP, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.other.app", false);
        assertEquals(String.format(EVENT, MATHPOP, "added"), web().getLastEvaluatedJavascript());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, MATHPOP, false);
        assertEquals(String.format(EVENT, MATHPOP, "removed"), web().getLastEvaluatedJavascript());
    }

    @Test
    public void uninstallStartsTheSystemUninstallAndTheServerDropsTheRecord() {
        launch();
        lfand().install(MATHPOP);
        lfand().uninstall(MATHPOP);
        // Uninstall hands off to the system's ACTION_DELETE screen for package:<id>, and the
        // server no longer holds the record made by the earlier install.
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + MATHPOP, delete.getDataString());
        assertTrue(server.installs().isEmpty());
    }

    @Test
    public void launchStartsTheAppsLauncherActivityAndMusicThroughThePlayer() {
        launch();
        ComponentName play = installApp(MATHPOP);
        lfand().launch(MATHPOP);
        assertEquals(play, shadowOf(app).getNextStartedActivity().getComponent());
        // An approved name wins over the first launcher activity.
        ComponentName splash = addLauncherActivity(MATHPOP, "SplashActivity");
        lfand().launch(MATHPOP);
        assertEquals(splash, shadowOf(app).getNextStartedActivity().getComponent());
        // SONGS is a music package, so it opens the player app's .Activity rather than a launcher
        // activity of its own.
        lfand().launch(SONGS);
        String player = app.getString(R.string.music_player_id);
        assertEquals(new ComponentName(player, player + ".Activity"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void downloadProgressAndFailureReachThePageOfTheAppOpenedAgain() {
        launch();
        lfand().install(MATHPOP);
        // Back closes the activity and launch() builds a new one, so progress must reach the page
        // that exists after reopening.
        main.onBackPressed();
        launch();
        android.app.DownloadManager downloads = app.getSystemService(android.app.DownloadManager.class);
        long id = downloads.enqueue(new android.app.DownloadManager.Request(Uri.parse("https://apps.example/" + MATHPOP + ".apk"))
                .setDestinationUri(Uri.parse("file:///sdcard/Download/" + MATHPOP + ".apk")));
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        // The shadow request is driven by hand. 512 of 2048 bytes gives 512 / 2048 = 25 percent,
        // which the page receives as the event text "25".
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        request.setStatus(android.app.DownloadManager.STATUS_RUNNING);
        waitFor(() -> String.format(EVENT, MATHPOP, "25").equals(web().getLastEvaluatedJavascript()));
        // The page is told that a failed download is removed.
        request.setStatus(android.app.DownloadManager.STATUS_FAILED);
        waitFor(() -> String.format(EVENT, MATHPOP, "removed").equals(web().getLastEvaluatedJavascript()));
    }
}
