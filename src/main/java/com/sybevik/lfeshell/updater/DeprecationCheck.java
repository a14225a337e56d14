/*
 * Reads the minimum APK version for this build's channel from the remote deploy JSON and calls
 * setDeprecated(true) on the listener when the installed version compares below it. When no remote
 * deploy JSON or channel entry exists, the check is skipped and only logged. Completion is
 * reported as "deprecate" in every case.
 */
package com.sybevik.lfeshell.updater;

import android.os.AsyncTask;
import android.util.Log;

import com.sybevik.lfeshell.AppEnv;
import com.sybevik.lfeshell.UpdateListener;
import com.sybevik.lfeshell.Version;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @detail Checks asynchronously whether the installed APK version is below the minimum version for its channel
 */
public class DeprecationCheck extends AsyncTask<Void, Integer, Void> {

    private UpdateListener listener;
    private AppEnv env;

    /**
     * @param env - the APP env
     * @param listener - progress task listener
     */
    public DeprecationCheck(AppEnv env, UpdateListener listener) {
        this.listener = listener;
        this.env = env;
    }

    /**
     * A 64-bit architecture overrides the channel; otherwise "and4" gives "epic4", and any
     * unlisted channel gives "epic".
     */
    private String mapChannel() {
        if (env.getArchitecture().equals("64")) {
            return "google64";
        }
        switch (env.getChannel()) {
            case "amzn":
                return "amazon";
            case "goog":
            case "andr":
                return "google32";
            case "kdbz":
                return "kdbz";
            case "epic4":
            case "and4":
                return "epic4";
            case "epic":
            case "and2":
            case "and3":
            default:
                return "epic";
        }
    }

    /**
     * Null when there is no remote deploy JSON or it has no entry for the mapped channel.
     */
    private String getMinVersion() {
        try {
            JSONObject json = env.getRemoteDeployJson();
            if (json != null) {
                return json.getString(mapChannel());
            }
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String curr = env.getAppVersion();
        String min = getMinVersion();
        if (min == null) {
            Log.d("LFEUPDATE", String.format("APK version check not preformed %s", curr));
        }
        else if (new Version(curr).compareTo(new Version(min)) == -1) {
            Log.d("LFEUPDATE", "APK version deprecated");
            listener.setDeprecated(true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void object) {
        listener.onPostExecute("deprecate", null);
    }

}
