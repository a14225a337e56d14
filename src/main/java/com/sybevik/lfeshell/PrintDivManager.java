/*
 * Prints an HTML fragment through a hidden WebView added to the activity's main layout. print()
 * loads the print.html asset against a caller-given base URL. Each subresource request is
 * refetched with a cookie, a token header and authorization from the app's HTTP server. When the
 * page finishes, the lfprintdiv element is swapped for the content and the body gets the
 * orientation class. The first successful fetch schedules one system print job a second later.
 * destroy() detaches the view and frees it.
 */
package com.sybevik.lfeshell;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.taltario.webcallservice.Utils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class PrintDivManager {
    private Activity activity;
    private String token;

    private String content;
    private String cookie;
    private WebView printView;
    private Boolean landscape = false;
    private String orientation;
    private boolean printScheduled;

    public PrintDivManager(Activity activity) {
        this.activity = activity;
    }

    public void destroy() {
        if(printView!=null) {
            RelativeLayout main = activity.findViewById(R.id.mainlayout);
            main.removeView(printView);
            printView.destroy();
            printView = null;
        }
    }

    /**
     * content goes into a script unquoted, so it must already be a JavaScript expression such as a
     * JSON-quoted string. orientation must not be null; only the exact string "landscape" turns on
     * landscape paper.
     */
    public void print(String content, String url, AppEnv appEnv, String tok, final String orientation) {
        this.content = content;
        this.token = tok;
        this.landscape = orientation.equals("landscape");
        this.orientation = orientation;
        // Cleared so the first intercepted request of this load can schedule a new job.
        printScheduled = false;

        // The client is created only on the first call, so it keeps that call's appEnv; content,
        // token and orientation are read from fields and follow later calls.
        if(printView==null) {
            printView = new WebView(activity);
            printView.setWebViewClient(new WebViewClient() {
                // String-URL overload; mirrors the WebResourceRequest overload below.
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    try {
                        Log.i("LFEPRINT", "adding header to "+url);
                        URL theURL = new URL(url);
                        URLConnection connection = theURL.openConnection();
                        // Read timeout is 20 s and connect timeout 10 s; either one expiring ends
                        // in the IOException catch.
                        connection.setReadTimeout(20000);
                        connection.setConnectTimeout(10000);
                        connection.setRequestProperty("Cookie",appEnv.getCookie(url));
                        connection.setRequestProperty("__lf_akamai_token__",token);
                        ((LfeApplication) activity.getApplication()).getHttpServer().addAuthorization(connection);

                        // getInputStream sends the request. A failure throws here, before any
                        // print job is scheduled.
                        InputStream inputStream = connection.getInputStream();

                        String mimeType = connection.getContentType();
                        // The first successfully intercepted request schedules the delayed print
                        // job.
                        delayedPrintJob(view);

                        // mimeType is the raw Content-Type header, which may carry a charset
                        // parameter or be null. The encoding is fixed to utf-8 whatever the server
                        // sent.
                        return new WebResourceResponse(mimeType, "utf-8", inputStream);
                    } catch (IOException e2) {
                    } catch (IllegalArgumentException e2) {
                        Log.i("LFEPRINT", "error with webrequest");
                    }
                    // Returning null hands the request back to the WebView, which then loads it
                    // without the added headers.
                    return null;
                }

                // Only the request URL is used, so the original method and headers are not
                // forwarded.
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    try {
                        Log.i("LFEPRINT", "adding header to "+request.getUrl());
                        URL theURL = new URL(request.getUrl().toString());
                        URLConnection connection = theURL.openConnection();
                        connection.setReadTimeout(20000);
                        connection.setConnectTimeout(10000);
                        connection.setRequestProperty("Cookie",appEnv.getCookie(request.getUrl().toString()));
                        connection.setRequestProperty("__lf_akamai_token__",token);
                        ((LfeApplication) activity.getApplication()).getHttpServer().addAuthorization(connection);

                        InputStream inputStream = connection.getInputStream();
                        String mimeType = connection.getContentType();

                        // Scheduled before the WebView has read the body; the delay in
                        // delayedPrintJob gives it time.
                        delayedPrintJob(view);
                        return new WebResourceResponse(mimeType, "utf-8", inputStream);
                    } catch (IOException e2) {
                    } catch (IllegalArgumentException e2) {
                        //should swallow protocol not supported errors for stuff like data:blah stuff
                        Log.i("LFEPRINT", "error with webrequest");
                    }
                    return null;
                }

                // Runs after the print.html shell loads, so the placeholder element exists when
                // the content is injected.
                public void onPageFinished(WebView view, String url) {
                    Log.i("LFEPRINT", "page finished loading " + printView.getUrl());

                    // If the page has no element with id lfprintdiv, the script fails inside the
                    // page and the content is not inserted.
                    String jScript = String.format("document.getElementById(\"lfprintdiv\").outerHTML=%s", PrintDivManager.this.content);
                    printView.evaluateJavascript(jScript, null);

                    // JSONObject.quote turns orientation into an escaped JavaScript string
                    // literal.
                    jScript = String.format("document.body.classList = [%s];", JSONObject.quote(PrintDivManager.this.orientation));
                    printView.evaluateJavascript(jScript, null);
                    Log.i("LFEPRINT", "set content with " + jScript);
                    // INVISIBLE rather than GONE keeps the view's layout size while it is hidden
                    // from the user.
                    view.setVisibility(View.INVISIBLE);
                }
            });

            // Needed for the evaluateJavascript injections in onPageFinished.
            printView.getSettings().setJavaScriptEnabled(true);
            // Together with overview mode, the page is laid out at its viewport width and zoomed
            // out to fit.
            printView.getSettings().setUseWideViewPort(true);
            printView.getSettings().setLoadWithOverviewMode(true);
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

            RelativeLayout main = activity.findViewById(R.id.mainlayout);
            // Added once; destroy() removes it and nulls printView, so the next print() builds a
            // fresh view.
            main.addView(printView);
        }

        // Made visible again because the previous onPageFinished hid it.
        printView.setVisibility(View.VISIBLE);
        // Read on every call; the result is empty if the asset cannot be read.
        String cttext = loadAssetToString("html/print.html");
        // Relative URLs in print.html resolve against url, so those requests pass through the
        // interceptor above.
        printView.loadDataWithBaseURL(url,cttext,"text/html","UTF-8",null);
        Log.i("LFEPRINT", "Load Base URL " + url);
    }

    /**
     * shouldInterceptRequest runs off the UI thread, so the Handler is made on the UI thread; the
     * 1000 ms delay gives the page time to render. One job is scheduled for each print() call.
     */
    private void delayedPrintJob(WebView view) {
        final WebView printWebView = view;
        Runnable delayer = new Runnable() {
            public void run() {
                createWebPrintJob(printWebView);
            }
        };

        Runnable foreground = new Runnable() {
            public void run() {
                // Later intercepted requests in the same load return here. Both the check and the
                // set run on the UI thread.
                if (printScheduled) {
                    return;
                }
                printScheduled = true;
                // A Handler built with no Looper binds to the current thread's Looper, here the UI
                // thread.
                Handler handler = new Handler();
                handler.postDelayed(delayer, 1000);
            }
        };
        activity.runOnUiThread(foreground);
    }

    /**
     * The adapter prints whatever the WebView shows when the delayed job runs.
     */
    private void createWebPrintJob(WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = activity.getString(R.string.app_name) + " Document";

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Other orientations leave the media size to the print dialog's defaults.
        if (landscape) {
            builder.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
        }

        printManager.print(jobName, printAdapter, builder.build());
    }

    /**
     * readLine drops line terminators and the loop adds none back, so "a\nb" comes out as "ab". On
     * IOException it returns whatever was read so far.
     */
    private String loadAssetToString(String path) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try {
            inputStream = activity.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            while ((line=reader.readLine())!=null) {
                builder.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(reader!= null)
                    reader.close();
                if (inputStream!=null)
                    inputStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
}
