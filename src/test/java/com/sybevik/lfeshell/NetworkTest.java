/*
 * Covers the app's network edges: endpoint lookup, cookies shared by the API client and the web
 * view, and the local HTTP server's paths, authentication and file limits. It also covers error
 * reporting to the events API and the forced-update page. event() scans the server's recorded
 * events as JSON for a matching errortype and returns null until one arrives, so tests poll it
 * through waitFor.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;

import com.sybevik.lfeshell.inmon.HttpClientBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class NetworkTest extends AppTestBase {

    @Test
    public void urlResolverAnswersFromTheEndpointDocumentElseTheDefault() {
        String doc = server.baseUrl() + "endpoints.json";
        // A prod resolver finds WebServices in the document. An unknown endpoint, another
        // environment or an unreachable document each fall back to the given default.
        UrlResolver prod = new UrlResolver("prod", doc);
        assertEquals(server.url("WebServices"), prod.getUrl("WebServices", "def"));
        assertEquals("def", prod.getUrl("NoSuchEndpoint", "def"));
        assertEquals("def", new UrlResolver("qa", doc).getUrl("WebServices", "def"));
        assertEquals("def", new UrlResolver("prod", "https://localhost:1/endpoints.json").getUrl("WebServices", "def"));
    }

    @Test
    public void cookieSetByTheApiIsSeenByTheWebViewAndSentBack() {
        // Without a session the request goes out with no token and sets nothing.
        app().setDRMCookies();
        assertNull(CookieManager.getInstance().getCookie(server.url("SybeVikAcademy")));
        // Setting a session starts the DRM cookie request, and its cookie lands in the WebView
        // cookie store. The client from HttpClientBuilder then loads the signature cookie for the
        // API root from that same store.
        app.setSession("sess-parent-subscribed");
        waitFor(() -> String.valueOf(CookieManager.getInstance().getCookie(server.url("SybeVikAcademy"))).contains("CloudFront-Key-Pair-Id=APKASTANDIN0001"));
        String sent = HttpClientBuilder.buildClient(app).cookieJar()
                .loadForRequest(HttpUrl.get(app.getApiRoot() + "children")).toString();
        assertTrue(sent, sent.contains("CloudFront-Signature=c3RhbmRpbi1zaWduYXR1cmU_"));
    }

    @Test
    public void localServerServesInstalledContentOnlyInsideTheFilesDirectory() throws Exception {
        launch();
        // Installed content is served byte for byte from the files directory.
        HttpURLConnection kidUi = get("/www/KIDUI/index.2.5.0.html");
        assertEquals(200, kidUi.getResponseCode());
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "www/KIDUI/index.2.5.0.html").toPath())),
                new String(kidUi.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        HttpURLConnection dj = get("/dj/");
        // A folder request redirects to its index.html, and a missing file gives 404. Icon
        // requests under KIDUI/data redirect to the shared /dj/data path.
        assertEquals(301, dj.getResponseCode());
        assertEquals("/dj/index.html", dj.getHeaderField("Location"));
        assertEquals(404, get("/dj/missing.html").getResponseCode());
        assertEquals("/dj/data/icons/a.png", get("/www/KIDUI/data/icons/a.png").getHeaderField("Location"));

        // A file beside the files directory must not be reachable by climbing out with "..", and
        // any response code other than 200 passes.
        Files.write(new File(app.getFilesDir().getParentFile(), "secret.txt").toPath(), "secret".getBytes());
        assertFalse(200 == get("/../secret.txt").getResponseCode());

        // Only the app's web view gets in: it answers the local server's challenge, and no other.
        HttpURLConnection stranger = (HttpURLConnection) new URL("http://127.0.0.1:55375/www/KIDUI/index.2.5.0.html").openConnection();
        // Without credentials the server answers 401 with a Basic challenge for realm lfe.
        assertEquals(401, stranger.getResponseCode());
        assertEquals("Basic realm=\"lfe\"", stranger.getHeaderField("WWW-Authenticate"));
        String[] answer = new String[1];
        // Records the web view client's answer: user:password on proceed, null on cancel.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }

            @Override public void cancel() {
                answer[0] = null;
            }
        };
        web().getWebViewClient().onReceivedHttpAuthRequest(webView(), handler, "127.0.0.1", "lfe");
        assertEquals(app.getHttpServer().getUser() + ":" + app.getHttpServer().getPassword(), answer[0]);
        // For any other host the client cancels, so the local server's credentials are not handed
        // out.
        web().getWebViewClient().onReceivedHttpAuthRequest(webView(), handler, "other.example", "lfe");
        assertNull(answer[0]);
        // File pages reach no other file or origin, and secure pages load nothing over http.
        assertFalse(webView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView().getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
    }

    @Test
    public void pageErrorsAndUncaughtExceptionsReachTheEventsApi() throws Exception {
        // The handler the app finds at its start, as the platform's that ends the process.
        List<Throwable> ended = new ArrayList<>();
        // Installed before launch so the app finds it and chains to it. The last assert proves the
        // exception still reaches it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.add(e));
        launch();
        lfand().error("video", "no stream");
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("bad state");
        });
        thread.start();
        thread.join();
        // The page's error and the uncaught exception reach the server asynchronously, so the test
        // polls until both events are present.
        waitFor(() -> event("video") != null && event("java.lang.IllegalStateException") != null);
        assertEquals("error", event("video").getString("type"));
        assertEquals("no stream", event("video").getString("payload"));
        // The payload begins with the exception's message followed by a newline.
        assertTrue(event("java.lang.IllegalStateException").getString("payload").startsWith("bad state\n"));
        assertEquals("bad state", ended.get(0).getMessage());
    }

    @Test
    public void deprecatedVersionLoadsTheMustUpdatePageAndSkipsTheUpdate() {
        // A minimum version of 99.0 for google64 sends the web view to MustUpdate, and www is
        // never created.
        server.setMinimumVersion("google64", "99.0");
        launch();
        assertEquals(server.url("MustUpdate"), web().getLastLoadedUrl());
        assertFalse(new File(app.getFilesDir(), "www").exists());
    }

    /**
     * Returns the first event whose errortype matches, or null if none does. Unparseable JSON
     * fails the test.
     */
    private JSONObject event(String errorType) {
        try {
            for (String event : server.events()) {
                JSONObject json = new JSONObject(event);
                if (errorType.equals(json.optString("errortype"))) {
                    return json;
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
