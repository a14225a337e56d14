/*
 * Exercises how the app reacts to losing and regaining the network under Robolectric. network()
 * clears or restores the active network on the shadow ConnectivityManager and, when asked, sends
 * the connectivity broadcast and drains the main looper so its receivers have run before the test
 * checks. The tests then read the latest dialog, the last URL loaded and the last script given to
 * the web view, on the start page, in the kid UI and in a running module, and through the page's
 * own offline, checkOnline and checkOffline calls.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OnlineTest extends AppTestBase {
    static final String KIDUI = "http://127.0.0.1:55375/www/KIDUI/index.2.5.0.html";
    /**
     * The network taken away by the last call with up false, kept so that a later call with up
     * true gives back the same NetworkInfo; until such a call it is null.
     */
    private NetworkInfo network;

    /** Takes the active network away or gives it back, with the broadcast when told to. */
    private void network(boolean up, boolean broadcast) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going down saves the current active network first; going up reuses the saved one, so a
        // call with up true must follow one with false.
        network = up ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
        if (broadcast) {
            // EXTRA_NO_CONNECTIVITY carries the opposite of up.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
            // Idling runs the receivers the broadcast queued, so each assertion after network()
            // sees the app's reaction.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String dialog() {
        // Assumes the latest dialog is an AlertDialog; the cast fails otherwise.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void lossInKidUiShowsTheNetworkErrorAndReloadsTheStartPage() {
        launch();
        lfand().token("sess-parent-subscribed");
        network(false, true);
        assertFalse(app.getOnline());
        assertEquals(app.getString(R.string.network_error_msg), dialog());
        assertEquals(KIDUI, web().getLastLoadedUrl());
    }

    @Test
    public void theMenuIsToldOfLossAndReturn() {
        launch();
        lfand().token("sess-parent-subscribed");
        lfand().go("triplejump", "1.0.3", "index.html");
        network(false, true);
        assertEquals("LFDJ.onlineStatus(false);", web().getLastEvaluatedJavascript());
        network(true, true);
        assertEquals("LFDJ.onlineStatus(true);", web().getLastEvaluatedJavascript());
        assertTrue(app.getOnline());
    }

    @Test
    public void withoutSessionLossAsksForAConnectionAndReturnReloadsTheStartPage() {
        launch();
        String start = web().getLastLoadedUrl();
        network(false, true);
        assertEquals(app.getString(R.string.connection_required_msg), dialog());
        // Loading a blank page first means the final check passes only if regaining the network
        // reloads the start page itself.
        webView().loadUrl("about:blank");
        network(true, true);
        assertEquals(start, web().getLastLoadedUrl());
    }

    @Test
    public void offlineForcesOfflineAndCheckOnlineLeavesItOnceTheNetworkIsBack() {
        launch();
        lfand().token("sess-parent-subscribed");
        lfand().go("triplejump", "1.0.3", "index.html");
        lfand().offline();
        assertEquals(app.getString(R.string.connection_error_msg), dialog());
        assertFalse(app.getOnline());
        lfand().getSessionStorage();
        assertEquals("true", lfand().getSessionStorageValue("lfe_loop_offline"));
        lfand().checkOnline();
        assertEquals("false", lfand().getSessionStorageValue("lfe_loop_offline"));
        assertEquals(KIDUI, web().getLastLoadedUrl());
        assertTrue(app.getOnline());
    }

    @Test
    public void checkOfflineForcesOfflineOnlyWithoutNetworkAndWhenNotYetOffline() {
        launch();
        Dialog before = ShadowDialog.getLatestDialog();
        lfand().checkOffline();
        // No broadcast: only the active network is cleared, so nothing reacts until checkOffline
        // asks.
        network(false, false);
        lfand().sessionStorage("{\"lfe_loop_offline\":true}");
        lfand().checkOffline();
        // Neither the call with the network up nor the one with lfe_loop_offline already true has
        // shown a dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        lfand().sessionStorage("{\"lfe_module_id\":\"KIDUI\"}");
        lfand().checkOffline();
        assertEquals(app.getString(R.string.connection_error_msg), dialog());
    }
}
