/*
 * Checks start-up in three parts. First, the cellular-data consent dialog that Splash shows, and
 * the landing page loaded once the app is launched. Second, the update chain that unpacks bundled
 * content and installs a newer kid UI. Third, that chain keeping the installed kid UI when the new
 * manifest does not parse.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void consentIsAskedAgainUntilAcceptedThenTheLandingPageLoads() {
        // Only the app is set up here; Splash is built from a launcher intent so the consent flow
        // runs as on a cold start.
        app();
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName(app, Splash.class.getName());
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launcher).setup();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cellular_data_msg), shadowOf(first).getMessage());
        // Without consent, Splash starts no activity.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Pausing and resuming keeps the same dialog showing instead of building another.
        splash.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() == first && first.isShowing());

        launch();
        // The landing URL carries the default locale as UPCLocale.
        assertEquals(server.url("LALanding") + "?UPCLocale=" + java.util.Locale.getDefault(), web().getLastLoadedUrl());
    }

    @Test
    public void updateChainUnpacksTheBundleAndDownloadsTheNewerKidUi() throws Exception {
        launch();
        File files = app.getFilesDir();
        // After launch, the bundled catalog, the module, the LF content and the 2.5.0 kid UI are
        // all on disk.
        assertTrue(new File(files, "dj/data/catalog/catalog-AND1-en_us.json").exists());
        assertTrue(new File(files, "www/triplejump.1.0.3/index.html").exists());
        assertTrue(new File(files, "www/LF/content.1.8.0.json").exists());
        assertTrue(new File(files, "www/KIDUI/index.2.5.0.html").exists());
        // deploy.json records the installed kid UI version, and the app reports the same one.
        JSONObject deploy = new JSONObject(new String(Files.readAllBytes(new File(files, "www/deploy.json").toPath())));
        assertEquals("2.5.0", deploy.getString("kidver"));
        assertEquals("2.5.0", app.getKidUIVersion());
    }

    @Test
    public void aKidUiManifestThatFailsToParseLeavesTheInstalledKidUi() throws Exception {
        // Its folder "img" lacks the "folders" key.
        server.replaceContent("/lfe/KIDUI/content.2.5.0.json", "{\"files\":{\"index.2.5.0.html\":[161,\"02a3df2fbcc93ba5f13887fcf3019e1a\"]},"
                + "\"folders\":{\"img\":{\"files\":{}}}}");
        launch();
        File files = app.getFilesDir();
        // The failed 2.5.0 update leaves 2.4.0 installed and recorded in deploy.json.
        assertTrue(new File(files, "www/KIDUI/index.2.4.0.html").exists());
        assertFalse(new File(files, "www/KIDUI/index.2.5.0.html").exists());
        JSONObject deploy = new JSONObject(new String(Files.readAllBytes(new File(files, "www/deploy.json").toPath())));
        assertEquals("2.4.0", deploy.getString("kidver"));
    }
}
