package com.sybevik.lfeshell;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sybevik.academy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodGoogWebview";
  public static final int VERSION_CODE = 1077;
  public static final String VERSION_NAME = "";
  // Fields from product flavor: prodGoogWebview
  public static final String FLAVOR_platform = "goog";
  public static final String FLAVOR_env = "prod";
  public static final String FLAVOR_browser = "webview";
}
