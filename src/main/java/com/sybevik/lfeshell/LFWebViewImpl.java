/*
 * A WebView subclass that implements the shell's LFWebView contract and connects page events to an
 * LFWebViewListener. init installs a chrome client that sends page console output to the log. It
 * also installs a page client that reports finished loads and URL overrides to the listener,
 * answers HTTP auth from the loopback host with the token source's credentials, and fetches
 * OPTIONS requests to hosts containing "dash" itself through OkHttp. setUserAgent should run
 * before such requests, because the cached useragent field feeds the rewritten headers, and
 * setHeaders supplies the extra headers that load sends. execute posts script to the UI thread of
 * the Activity passed in as context.
 */
package com.sybevik.lfeshell;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LFWebViewImpl extends WebView implements LFWebView {
    private CookieSyncManager cookieSyncManager;
    /**
     * Extra headers sent with every load call; null until setHeaders is called.
     */
    private Map<String,String> headers;
    /**
     * Read on each auth challenge, so a replacement made through setTokenSource takes effect on
     * the next challenge.
     */
    private HttpServerAuthSource tokenSource;
    /**
     * Copy of the last string given to setUserAgent, used when rewriting request headers; null
     * until then.
     */
    private String useragent;
    /**
     * Must be an Activity, because both execute methods cast it to post work to the UI thread.
     */
    private Context context;
    private LFWebViewListener lfWebViewListener;

    public LFWebViewImpl(Context context, HttpServerAuthSource tokenSource) {
        super(context);
        this.context = context;
        this.tokenSource  = tokenSource;
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        return super.saveState(outState);
    }

    /**
     * Delegates to WebView.saveState and reports true whatever that call returned.
     */
    @Override
    public boolean saveSimpleState(Bundle outState) {
        saveState(outState);
        return true;
    }

    @Override
    public boolean restoreSimpleState(Bundle savedInstanceState) {
        // Reports true without checking whether restoreState found any state in the bundle.
        restoreState(savedInstanceState);
        return true;
    }

    @Override
    public void init(final LFWebViewListener lfWebViewListener) {
        setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("LFECONSOLE", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                // Returning true marks the message as handled after it has been logged.
                return true;
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The listener hears about the URL before the default handling runs.
                lfWebViewListener.onLoadedUrl(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("LFECONSOLE", "resource " + url);

                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The local server's credentials go to the local server alone.
                if ("127.0.0.1".equals(host)) {
                    handler.proceed(tokenSource.getUser(), tokenSource.getPassword());
                } else {
                    // Any other host gets the default WebViewClient handling, so these credentials
                    // are never offered to it.
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The listener's answer is returned as is; true stops the WebView from loading the
                // URL itself.
                return lfWebViewListener.shouldOverrideUrl(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // Only preflight requests to a host containing "dash" are fetched by
                // handleIntercept; every other request goes on to the header rewrite below.
                if(request.getMethod().toUpperCase().equals("OPTIONS") &&
                        request.getUrl().getHost().contains("dash") ) {
                    return handleIntercept(request);

                } else {
                    if(request.getUrl().toString().contains("service")) {
                        Log.d("LFECONSOLE", "service request" + request.getUrl().toString());
                    }
                }
                // Origin becomes "*" and User-Agent becomes the cached useragent in the request's
                // header map before the default handling runs.
                Map<String, String> map = request.getRequestHeaders();
                map.remove("Origin");
                map.put("Origin", "*");
                map.remove("User-Agent");
                map.put("User-Agent", useragent);
                return super.shouldInterceptRequest(view, request);
            }
        });
        // Clearing the cache with true also drops disk files, so each init starts with nothing
        // cached.
        this.clearCache(true);
        setInitialScale(1);
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        // File URLs may reach neither other files nor other origins from script.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUseWideViewPort(true);

        // Remote debugging of page content is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

    }

    /**
     * Keeps only the first value of each header, e.g. two Set-Cookie values "a=1" and "b=2" leave
     * just "a=1".
     */
    private Map<String,String>multiMapToMap(Map<String, List<String>> map) {
        Map<String,String> ret = new HashMap<>();
        for ( Map.Entry<String,List<String>> entry: map.entrySet()) {
            ret.put(entry.getKey(),entry.getValue().get(0));
        }
        return ret;
    }

    /**
     * Replays the request synchronously on the calling thread through a new OkHttpClient, with no
     * body, the original headers, and User-Agent and Origin "*" added, then hands status, headers
     * and body stream back to the WebView.
     */
    private WebResourceResponse handleIntercept(WebResourceRequest request) {
        RequestBody body = null;
        OkHttpClient client = new OkHttpClient();

        Request okrequest = new Request.Builder()
                .url(request.getUrl().toString())
                .method(request.getMethod(), body)
                .headers(Headers.of(request.getRequestHeaders()))
                .addHeader("User-Agent", useragent)
                .addHeader("Origin", "*")
                .build();
        Call call = client.newCall(okrequest);
        try {
            Response response = call.execute();
            MediaType type = response.body().contentType();
            // The MIME type is the raw content-type header, the charset comes from the parsed
            // media type with utf-8 as fallback, and the reason phrase is "OK" whatever the status
            // code.
            WebResourceResponse webresponse= new WebResourceResponse(response.header("content-type", null),
                    type != null && type.charset() != null ? type.charset().name() : "utf-8",
                    response.code(),
                    "OK",
                    multiMapToMap(response.headers().toMultimap()),
                    response.body().byteStream());
            return webresponse;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returning null on IOException lets the WebView perform the request itself.
        return null;
    }

    @Override
    public void load(String url) {
        // If setHeaders was never called, headers is null here.
        loadUrl(url, headers);
    }

    @Override
    public void setUserAgent(String userAgent) {
        getSettings().setUserAgentString(userAgent);
        // Setting and field are updated together so that getUserAgent and intercepted requests
        // agree.
        useragent = userAgent;
    }

    @Override
    public String getUserAgent() {
        // Read back from settings, so before setUserAgent this returns the WebView default.
        return getSettings().getUserAgentString();
    }

    @Override
    public void stop() {
    }

    @Override
    public String getCurrentUrl() {
        return getUrl();
    }

    @Override
    public void addJavascript(Object jsInterface, String name) {
        addJavascriptInterface(jsInterface, name);
    }

    @Override
    public void removeJavascript(String name) {
    }

    @Override
    public void resetFocus() {
    }

    @Override public void execute(final String cmd) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript has to run on the UI thread, and the script's result is
                // discarded here.
                evaluateJavascript(cmd, null);
            }
        });
    }

    @Override public void execute( final String cmd, final ValueCallback<String> callback) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback receives the script's result as a JSON-encoded string on the UI
                // thread.
                evaluateJavascript(cmd, callback);
            }
        });
    }

    @Override
    public void clearCache() {
        // Clears session and persistent cookies, the disk cache and all web storage data.
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        clearCache(true);
        WebStorage.getInstance().deleteAllData();
    }

    @Override
    public void addVindiciaCerts() {
    }

    @Override
    public void setHeaders(Map<String,String> headers) {
        // Kept by reference and used by the next load call.
        this.headers = headers;
    }

    @Override
    public void setTokenSource(HttpServerAuthSource tokenSource) {
        this.tokenSource = tokenSource;
    }

    @Override
    public String getCookie(String url) {
        // CookieManager returns null when no cookies exist for the URL.
        String cookies = CookieManager.getInstance().getCookie(url);
        Log.d("LFECONSOLE", "cookies: " + cookies + " for " + url);
        return cookies;
    }

    @Override
    public void initCookieManager() {
        cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();

        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        cookieManager.setAcceptThirdPartyCookies(this, true);

        // Pages served over https may not load http subresources.
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
}
