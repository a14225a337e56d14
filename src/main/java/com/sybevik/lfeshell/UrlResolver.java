package com.sybevik.lfeshell;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers endpoint names for one environment from the endpoint document, loaded once:
 * {"prod": {"LALanding": url, "WebServices": url, ...}, "qa": {...}}.
 */
public class UrlResolver {
    private final String environment;
    private JSONObject endpoints;

    public UrlResolver(String environment, String endpointUrl) {
        this.environment = environment;
        // The caller may be the main thread, where network I/O is not allowed: load on a worker
        // thread and wait for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                endpoints = load(endpointUrl);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.d("LFEINFO", "Endpoint load interrupted");
        }
    }

    private JSONObject load(String endpointUrl) {
        try {
            java.net.URLConnection connection = new java.net.URL(endpointUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(5000);
            java.io.InputStream in = connection.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8")).optJSONObject(environment);
        } catch (java.io.IOException | JSONException e) {
            Log.d("LFEINFO", String.format("Unable to load endpoints %s", endpointUrl));
        }
        return null;
    }

    public String getUrl(String endpoint, String defVal) {
        if (endpoints == null) {
            return defVal;
        }
        return endpoints.optString(endpoint, defVal);
    }
}
