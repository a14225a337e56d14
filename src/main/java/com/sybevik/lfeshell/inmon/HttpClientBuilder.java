/*
 * Builds OkHttp clients whose cookie jar wraps one WebkitCookieManagerProxy that accepts all
 * cookies, so every client built here shares one cookie store.
 */
package com.sybevik.lfeshell.inmon;

import com.sybevik.lfeshell.AppEnv;

import java.net.CookiePolicy;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class HttpClientBuilder {
    private static WebkitCookieManagerProxy cookieManagerProxy;

    /**
     * Each call returns a new client, and only the cookie manager is reused; the manager is
     * created on the first call.
     */
    public static OkHttpClient buildClient(AppEnv appEnv) {

        if (cookieManagerProxy == null) {
            cookieManagerProxy = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        }
        return new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManagerProxy))
                .build();

    }

}
