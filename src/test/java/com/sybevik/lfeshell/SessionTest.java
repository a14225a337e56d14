/*
 * Covers the session the page sets up and what the app hands back to it. That includes sign-in and
 * sign-out through the page's local storage and token calls, the session storage returned with the
 * app's defaults filled in, the header token sent with later page loads, and the favourites a
 * signed-in account downloads, lists in its catalog and cleans up. runFavouritesTask() runs the
 * favourites task directly on the test thread against a proxy listener, so a test can edit the
 * API's package list and read back the last download state reported for each id.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sybevik.lfeshell.FavoritesManager.DownloadState;
import com.sybevik.lfeshell.updater.UpdateFavoritesTask;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends AppTestBase {
    private static final String SUBSCRIBED = "sess-parent-subscribed";

    @Test
    public void pageSignsInThroughLocalStorageAndOutWithToken() {
        launch();
        String signedIn = "{\"lfe_parent_token\":\"" + SUBSCRIBED + "\"}";
        // A page storage holding lfe_parent_token signs the app in and moves it to the kid UI.
        lfand().localStorage(signedIn);
        assertEquals(SUBSCRIBED, app.getStr("SESSION"));
        assertEquals(LfeApplication.State.KID_UI, app.getState());
        // Signing in also sets the server's cookies; the test waits until the policy cookie
        // appears.
        waitFor(() -> String.valueOf(CookieManager.getInstance().getCookie(server.baseUrl())).contains("CloudFront-Policy"));

        // Storage without the token does not sign out: the session stays, and the stored JSON is
        // handed back wrapped in parentheses.
        lfand().localStorage("{}");
        assertEquals(SUBSCRIBED, app.getSession());
        assertEquals("(" + signedIn + ")", lfand().getLocalStorage());

        // token() with no argument signs out, clearing the session, the stored SESSION and the
        // page's local storage.
        lfand().token();
        assertNull(app.getSession());
        assertNull(app.getStr("SESSION"));
        assertEquals("({})", lfand().getLocalStorage());
    }

    @Test
    public void sessionStorageIsHandedBackWithTheLfeDefaults() throws Exception {
        launch();
        String page = "{\"lfe_module_id\":\"undefined\",\"lfe_kidui\":\"MINE\",\"lfe_user_index\":2}";
        // The page's lfe_module_id of "undefined" is replaced with KIDUI, its own lfe_kidui is
        // kept, and keys it lacks get the app's defaults.
        lfand().sessionStorage(page);
        JSONObject storage = sessionStorage();
        assertEquals("KIDUI", storage.getString("lfe_module_id"));
        assertEquals("MINE", storage.getString("lfe_kidui"));
        assertEquals("2.5.0", storage.getString("lfe_kidver"));
        assertEquals("triplejump", storage.getString("lfe_triple_jump"));
        assertEquals("1.0.3", storage.getString("lfe_triple_ver"));
        assertEquals("", storage.getString("lfe_environment"));
        assertFalse(storage.getBoolean("lfe_loop_offline"));
        assertEquals(2, storage.getInt("lfe_user_index"));

        // After token(""), the same page storage comes back without lfe_user_index but still with
        // the defaults.
        lfand().token("");
        lfand().sessionStorage(page);
        assertFalse(sessionStorage().has("lfe_user_index"));
        assertTrue(sessionStorage().has("lfe_kidver"));
    }

    @Test
    public void akamaiTokenFromThePageGoesIntoTheWebViewHeaders() {
        launch();
        assertNull(web().getLastAdditionalHttpHeaders().get("__lf_akamai_token__"));
        // The first call sets the token; the second, unclosed JSON without akamaiToken, leaves it
        // as it was.
        lfand().aktoken("{\"akamaiToken\":\"x\"}");
        lfand().aktoken("{\"akamai\":\"y\"");
        // Loading a page is what carries the token as a header.
        lfand().go("KIDUI", "", "");
        assertEquals("x", web().getLastAdditionalHttpHeaders().get("__lf_akamai_token__"));
        assertEquals("x", app.getAkamaiToken());
    }

    @Test
    public void signedInFavouritesAreDownloadedListedAndExpiredOnesCleaned() throws Exception {
        launch();
        File www = new File(app.getFilesDir(), "www");
        // A package folder with its content.json that the account's download pass is expected to
        // remove.
        File expired = new File(www, "OLD.1.0");
        expired.mkdirs();
        new File(expired, "content.json").createNewFile();
        lfand().token(SUBSCRIBED);
        // Sign-in starts the download, and the old folder disappearing marks the pass as done.
        waitFor(() -> !expired.exists());

        JSONArray info = new JSONArray(lfand().getDownloadInfo());
        assertEquals(3, info.length());
        for (int i = 0; i < info.length(); i++) {
            assertEquals(info.getJSONObject(i).toString(), "COMPLETE", info.getJSONObject(i).getString("status"));
        }
        // A package that names an engine is installed inside that engine's folder, as ABCD under
        // ENG1; EFGH sits at the top level.
        assertTrue(new File(www, "ENG1/ABCD.1.0/index.html").exists());
        assertTrue(new File(www, "ENG1/engine.2.0/content.json").exists());
        assertTrue(new File(www, "EFGH.1.0/index.html").exists());
        assertTrue(new File(www, "KIDUI").exists());

        // With its content.json gone, EFGH drops out of the catalog, leaving ABCD and its engine.
        new File(www, "EFGH.1.0/content.json").delete();
        JSONObject catalog = new JSONObject(lfand().catalog(0));
        assertEquals(1, catalog.getJSONArray("packages").length());
        assertEquals("ABCD", catalog.getJSONArray("packages").getJSONObject(0).getString("id"));
        assertEquals("ENG1", catalog.getJSONArray("engines").getJSONObject(0).getString("id"));

        // Image paths are relative, with a leading ../, and unknown ids such as NONE are left out.
        JSONObject images = new JSONObject(lfand().getImages("[\"ABCD\",\"NONE\"]", true));
        assertEquals("../ENG1/ABCD.1.0/info/ABCD_sm.jpg", images.getString("ABCD"));
        assertEquals(1, images.length());
        // A bare id with false yields an empty object.
        assertEquals("{}", lfand().getImages("ABCD", false));
        // Title audio is still found for EFGH, although its content.json was deleted above.
        assertEquals("../EFGH.1.0/info/EFGH.m4a", new JSONObject(lfand().getTitleAudio("[\"EFGH\"]")).getString("EFGH"));
    }

    /**
     * Callback that edits the API's package array in place.
     */
    interface Listing {
        void edit(JSONArray packages) throws JSONException;
    }

    /** The favourites task over the API's packages as {@code listing} edits them after they are handed over, each download succeeding. */
    private Map<String, DownloadState> runFavouritesTask(Listing listing) {
        app().setSession(SUBSCRIBED);
        new File(app.getFilesDir(), "www").mkdirs();
        Map<String, DownloadState> states = new ConcurrentHashMap<>();
        // The proxy handles two calls: setAPIObject, whose second argument is the API's JSON, and
        // setObjectState, which records each id's latest state; every other call returns null.
        UpdateListener listener = (UpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UpdateListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setAPIObject")) {
                        // The edit is made on the object the task was handed, so the task goes on
                        // with the edited list.
                        listing.edit(((JSONObject) args[1]).getJSONArray("packages"));
                    } else if (method.getName().equals("setObjectState")) {
                        states.put((String) args[0], (DownloadState) args[1]);
                    }
                    return null;
                });
        // updateContent is overridden to report success without fetching, and run() executes on
        // the test thread, so the states are complete when it returns.
        new UpdateFavoritesTask(app, listener, new FavoritesManager(app, app)) {
            @Override
            protected boolean updateContent(String path) {
                return true;
            }
        }.run();
        return states;
    }

    @Test
    public void favouritesBeyondTwentyFourPackagesAreNotDownloaded() throws Exception {
        // The API's two packages, grown to 25.
        Map<String, DownloadState> states = runFavouritesTask(packages -> {
            // Adds P2 to P24, which with the API's two packages makes 25.
            for (int i = packages.length(); i < 25; i++) {
                packages.put(new JSONObject().put("id", "P" + i).put("version", "1.0")
                        .put("title", "P" + i).put("contentType", "package"));
            }
        });
        // Only the 25th package, P24, is refused for space.
        assertEquals(DownloadState.INSUFFICIENT_SPACE, states.remove("P24"));
        // The other 24 packages plus the engine ENG1 make 25 states, none of them a space refusal.
        assertEquals(25, states.size());
        assertFalse(states.containsValue(DownloadState.INSUFFICIENT_SPACE));
    }

    @Test
    public void aFavouriteWhoseEngineIsNotListedIsSkipped() {
        Map<String, DownloadState> states = runFavouritesTask(packages -> packages.put(new JSONObject().put("id", "ORPH")
                .put("version", "1.0").put("title", "Orphan").put("contentType", "package").put("engine", "ENG9")));
        // ORPH gets no state at all because ENG9 is not among the engines; the TreeMap orders the
        // ids for a stable comparison.
        assertEquals("{ABCD=COMPLETE, EFGH=COMPLETE, ENG1=COMPLETE}", new TreeMap<>(states).toString());
    }

    private JSONObject sessionStorage() throws Exception {
        String handed = lfand().getSessionStorage();
        // Strips the enclosing parentheses from the handed-back "(...)" before parsing.
        return new JSONObject(handed.substring(1, handed.length() - 1));
    }
}
