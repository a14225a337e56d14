/*
 * Callbacks through which shell components report app, network, progress, purchase and UI events
 * to the hosting screen, and ask it to show dialogs, run scripts or change orientation.
 */
package com.sybevik.lfeshell;

/**
 * SybeVik app events Java callbacks
 * implemented by MainActivity and called
 * from SybeVik and UI class instances
 */
public interface AppListener {
    public void showConnectionError();
    public void showNetworkError();
    public void updateHeaders();
    public void setOrientation(int orientation);
    public void onAppRemoved(String appId);
    public void onAppAdded(String appId);
    public void onProgress(int percentage);
    public void onAppStatusChanged(String appId, String status);
    public void onLaunchStartPage();
    public void onUIReady();
    public void onOnlineStatus(boolean b);
    /**
     * The boolean result tells the caller whether to proceed; how needed is measured depends on
     * the implementation.
     */
    public boolean checkFreespace(long needed, int errormsg);
    public void onShowFreespaceError(int titleResId);
    public void modalDialog(String message);
    public void showOverlay(String msg);
    public void hideOverlay();
    /**
     * Runs the given script string in the hosting page.
     */
    public void executeJs(String script);
    public void onReset();
    public void onScreenLock(boolean isLocked);
    public String getCookie(String name);
    public void print(String text);
    public void onProgressLabel(String status);
    public void onPlayVideo(String url);
    public void purchase(String sku);
    public void recoverPurchase();
    public void onConnectionRequired();

    //** TESTS
    public void testTrigger();

}
