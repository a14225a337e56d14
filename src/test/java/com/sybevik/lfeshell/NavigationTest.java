/*
 * Checks how lfand().go picks a destination. It covers which states need a session token, and
 * which apps load from the local server while others are sent to the page as a window.location
 * script. It also checks how custom URL mode and disabled offline mode rewrite paths.
 * assertMenuServed fetches the menu page with the local server's credentials and checks its text.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class NavigationTest extends AppTestBase {
    /**
     * Root of installed web content on the app's local server.
     */
    static final String LOCAL = "http://127.0.0.1:55375/www/";

    /** The page is sent the URL as a JS string literal ("/" written as "\/"). */
    private String location(String url) {
        return "window.location = " + JSONObject.quote(url) + ";";
    }

    @Test
    public void kidUiAndMenuLoadLocallyAndTheMenuOpensOnlyFromKidUi() {
        launch();
        // Without a token, go stays in SERVICES_READY. After a token, the same call enters MENU
        // and loads locally, and KIDUI loads index.<version>.html from its own folder.
        lfand().go("triplejump", "1.0.3", "index.html");
        assertEquals(LfeApplication.State.SERVICES_READY, app.getState());
        lfand().token("sess-parent-subscribed");
        lfand().go("triplejump", "1.0.3", "index.html");
        assertEquals(LfeApplication.State.MENU, app.getState());
        assertEquals(LOCAL + "triplejump.1.0.3/index.html", web().getLastLoadedUrl());
        lfand().go("KIDUI", "2.5.0", "index.html");
        assertEquals(LfeApplication.State.KID_UI, app.getState());
        assertEquals(LOCAL + "KIDUI/index.2.5.0.html", web().getLastLoadedUrl());
    }

    private void assertMenuServed(String page) throws Exception {
        HttpURLConnection menu = get("/www/triplejump.1.0.3/index.html");
        assertEquals(200, menu.getResponseCode());
        assertTrue(new String(menu.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(page));
    }

    @Test
    public void menuIsServedOnceFavouritesAreCleaned() throws Exception {
        launch();
        // A www folder that is not in the favourites must be deleted once the token arrives, and
        // the wait passes only when it is gone.
        File expired = new File(app.getFilesDir(), "www/OLD.1.0");
        expired.mkdirs();
        new File(expired, "content.json").createNewFile();
        lfand().token("sess-parent-subscribed");
        waitFor(() -> !expired.exists());
        lfand().go("triplejump", "1.0.3", "index.html");
        assertEquals(LOCAL + "triplejump.1.0.3/index.html", web().getLastLoadedUrl());
        assertMenuServed("(stand-in server)");
    }

    @Test
    public void firstStartWithoutNetworkServesTheBundledMenu() throws Exception {
        // With the server down before the first launch, the menu served is the copy bundled with
        // the app.
        server.stop();
        launch();
        assertMenuServed("(bundled)");
    }

    @Test
    public void downloadedFavouriteOpensFromTheLocalRootOthersFromTheWebRoot() {
        launch();
        lfand().token("sess-parent-subscribed");
        // Waits until the download info lists EFGH as COMPLETE. A downloaded app then opens under
        // /www/ on the local server, and any other app opens from the web root.
        waitFor(() -> lfand().getDownloadInfo().matches(".*\"EFGH\"[^}]*\"COMPLETE\".*"));
        lfand().go("EFGH", "1.0", "EFGH.1.0/index.html");
        assertEquals(location("/www/EFGH.1.0/index.html"), web().getLastEvaluatedJavascript());
        lfand().go("WXYZ", "1.0", "WXYZ.1.0/index.html");
        assertEquals(location(app.getWebRoot() + "WXYZ.1.0/index.html"), web().getLastEvaluatedJavascript());
    }

    @Test
    public void customUrlModeTakesThePathVerbatimEvenForKidUi() {
        launch();
        // In custom URL mode, go uses the path as given and changes no state, even for KIDUI.
        main.onStart("https://localhost/custom/");
        lfand().go("KIDUI", "2.5.0", "a/b.html");
        assertEquals(location("a/b.html"), web().getLastEvaluatedJavascript());
        assertEquals(LfeApplication.State.SERVICES_READY, app.getState());
    }

    @Test
    public void offlineDisabledClimbsDepthSegments() {
        launch();
        app.setDisableOfflineMode(true);
        // With a depth of 2 the path climbs two segments to ../../a/index.html, and without a
        // depth it is prefixed with ./.
        lfand().go("WXYZ", "1.0", "a/index.html", 2);
        assertEquals(location("../../a/index.html"), web().getLastEvaluatedJavascript());
        lfand().go("WXYZ", "1.0", "a/index.html");
        assertEquals(location("./a/index.html"), web().getLastEvaluatedJavascript());
    }
}
