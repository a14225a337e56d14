/*
 * Wraps a web view for the app. init registers a listener first; the view then loads pages and
 * runs JavaScript with or without a result callback. It also pauses and resumes timers and saved
 * state, manages cookies and the user agent, and adds or removes JavaScript bridge objects.
 * setTokenSource gives it the credentials for the local HTTP server.
 */
package com.sybevik.lfeshell;

import android.os.Bundle;
import android.webkit.ValueCallback;

import java.util.Map;

public interface LFWebView {
	public void init(LFWebViewListener lfWebViewListener);

	public void addJavascript(Object object, String name);

	public void pauseTimers();

	public boolean saveSimpleState(Bundle outState);

	public void onPause();

	public void onResume();

	public boolean restoreSimpleState(Bundle savedInstanceState);

	public void resumeTimers();

	public void setHeaders(Map<String, String> headers);

	public void clearCache();

	public void stop();

	public void resetFocus();

	public void load(String url);

	public void setVisibility(int visibility);

	public void execute(String input);

	public void execute(String input, ValueCallback<String> callback);

	public void reload();

	public void goBack();

	public String getCurrentUrl();

	public void removeJavascript(String name);

	public void setFitsSystemWindows(boolean enabled);

	public void setTokenSource(HttpServerAuthSource httpServerAuthSource);

	public void addVindiciaCerts();
	
	public  String getCookie(String url);

	public String getUserAgent();

	public void setUserAgent(String string);

	void initCookieManager();
}
