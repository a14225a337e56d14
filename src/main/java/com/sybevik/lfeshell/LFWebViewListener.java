/*
 * Callbacks a WebView host receives for page load progress, errors, and whether to take over a
 * URL.
 */
package com.sybevik.lfeshell;

public interface LFWebViewListener {
    void onLoadStarted(String s);

    void onLoadedUrl(String url);

    void onDocumentLoaded();

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onPageAborted(String url);

    void onError(String eventName, String eventMessage);

    boolean shouldOverrideUrl(String url);
}
