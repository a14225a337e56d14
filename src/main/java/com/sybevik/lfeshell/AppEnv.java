/*
 * Gives the shell one place to get assets, local file storage and environment values: server
 * roots, deploy JSON, device and profile identifiers, session, cookies, locale and a TLS socket
 * factory.
 */
package com.sybevik.lfeshell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Interface to provide an Android assets/res lookup and local storage via context
 */
public interface AppEnv {
    /**
     * Throws IOException when the named asset cannot be opened; the caller owns and closes the
     * returned stream.
     */
    public InputStream openAsset(String name) throws IOException;
    public File getFilesDir();
    public int getHttpPort();
    public String getDeviceSerial();
    public String getSavedSession();
    public String getApiRoot();
    public String getWebRoot();
    public String getDJRoot();
    public String getMenuPackageName();
    public String getMenuPackageVersion();
    public String getZippedKiduiVersion();
    public String getZippedSDKVersion();
    public String getArchitecture();
    public JSONObject getLocalDeployJson();
    public JSONObject getRemoteDeployJson();
    /**
     * getChildID and the Boolean getters return boxed types, which can be null, so callers that
     * unbox them must check for null first.
     */
    public Long getChildID();
    public int getActiveDeviceProfile();
    public Boolean isEpic();
    public Boolean isKidiBuzz();
    public Boolean isCustomUrl();
    public String getAppVersion();
    public String getCookie(String name);
    public String getDeviceSession();
    public String getSession();
    public String getUiContext();
    public String getUserAgent();
    public String getChannel();
    public String getAkamaiToken();
    public String getLocale();
    public SSLSocketFactory getSocketFactory();

}
