/*
 * Brings the locally mirrored UI assets, library and menu package, plus a separate /dj tree, up to
 * date with the web root, and keeps the local deploy.json version record in step. run() reads the
 * remote and local deploy.json as string maps and fills in missing menu-package keys from the
 * environment. It then runs the four updates in a fixed order and finally reports the local
 * versions and completion to the listener. Each update builds its own ContentUpdater and forwards
 * its integer progress events through publishProgress; a successful versioned update writes the
 * new version back through updateDeploy.
 */
package com.sybevik.lfeshell.updater;

import com.sybevik.lfeshell.AppEnv;
import com.sybevik.lfeshell.JsonUtil;
import com.sybevik.lfeshell.UpdateListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResourcesTask implements Runnable {

    private AppEnv env;
    private UpdateListener listener;

    private Map<String, String> remoteVersions;
    private Map<String, String> localVersions;

    public UpdateResourcesTask(AppEnv env, final UpdateListener listener)  {
        this.listener = listener;
        this.env = env;
    }

    /**
     * The "kidver" versions come from the remote and local deploy.json. The listener gets
     * getNewVersion() before the update and again after it either way, but only success records
     * the version in local deploy.json. The step label is set again on every progress event.
     */
    public void updateKidUI() {
        ContentUpdater contentUpdater = new ContentUpdater(env, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Integer intval = (Integer) evt.getNewValue();
                publishProgress(intval);
                listener.setStepLabel("Updating Assets...");
            }
        });
        contentUpdater.setSourceUrl(env.getWebRoot() + "KIDUI");
        contentUpdater.setDestPath("/www/KIDUI");
        contentUpdater.setVersionFromNewDeploy(env.getWebRoot() + "deploy.json", "kidver");
        contentUpdater.setVersionFromOldDeploy(env.getFilesDir() + "/www/deploy.json", "kidver");

        listener.setVersion("kidver", contentUpdater.getNewVersion());
        if(contentUpdater.update()) {
            listener.setVersion("kidver", contentUpdater.getNewVersion());
            updateDeploy("kidver", contentUpdater.getNewVersion());
        } else {
            listener.setVersion("kidver", contentUpdater.getNewVersion());
        }
    }

    /**
     * Follows updateKidUI under the "sdkver" key, except that the step label is set once
     * beforehand and the version is reported only after the update.
     */
    public void updateSDK() {
        ContentUpdater contentUpdater = new ContentUpdater(env, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Integer intval = (Integer) evt.getNewValue();
                publishProgress(intval);
            }
        });

        listener.setStepLabel("Updating Library...");
        contentUpdater.setSourceUrl(env.getWebRoot() + "LF");
        contentUpdater.setDestPath("/www/LF");
        contentUpdater.setVersionFromNewDeploy(env.getWebRoot() + "deploy.json", "sdkver");
        contentUpdater.setVersionFromOldDeploy(env.getFilesDir() + "/www/deploy.json", "sdkver");

        if(contentUpdater.update()) {
            listener.setVersion("sdkver", contentUpdater.getNewVersion());
            updateDeploy("sdkver", contentUpdater.getNewVersion());
        } else {
            listener.setVersion("sdkver", contentUpdater.getNewVersion());
        }
    }

    /**
     * The menu package lives in a directory named from the remote triple_jump and triple_ver
     * values; for example, "menu" and "3" give "menu.3". Without a remote triple_ver, the method
     * does nothing.
     */
    public void updateFrontDoor() {
        ContentUpdater contentUpdater = new ContentUpdater(env, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Integer intval = (Integer) evt.getNewValue();
                publishProgress(intval);
            }
        });
        Map<String, String> remoteVersions = getRemoteVersions();
        final String tripleVer = remoteVersions.get("triple_ver");
        if(tripleVer == null) {
            return;
        }

        final String menuPackagePath = String.format("%s.%s", remoteVersions.get("triple_jump"), remoteVersions.get("triple_ver"));
        listener.setStepLabel("Updating UI...");
        contentUpdater.setSourceUrl(env.getWebRoot() + menuPackagePath);
        contentUpdater.setDestPath("/www/" + menuPackagePath);
        if(contentUpdater.update()) {
            updateDeploy("triple_ver", tripleVer);
            updateDeploy("triple_jump", remoteVersions.get("triple_jump"));
        } else {
            // On failure, the remote values are still recorded when the local record lacks either
            // key.
            Map<String, String> localVersions = getLocalVersions();
            if ((tripleVer != null && localVersions.get("triple_ver") == null) ||
                    localVersions.get("triple_jump") == null) {
                updateDeploy("triple_ver", tripleVer);
                updateDeploy("triple_jump", remoteVersions.get("triple_jump"));
            }
        }
    }

    /**
     * Mirrors the double-jump root into /dj with no version handling; the update() result is
     * ignored and deploy.json is not touched.
     */
    public void updateDoubleJump() {
        ContentUpdater contentUpdater = new ContentUpdater(env, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Integer intval = (Integer) evt.getNewValue();
                publishProgress(intval);
            }
        });
        listener.setStepLabel("Updating UI...");
        contentUpdater.setSourceUrl(env.getDJRoot());
        contentUpdater.setDestPath("/dj");
        contentUpdater.update();
    }


    /**
     * Sets one key in the environment's parsed copy of local deploy.json and writes the whole
     * object back. When that copy is null nothing is written, and JSON errors are only printed.
     */
    public void updateDeploy(String key, String value) {
        String pathname = env.getFilesDir() + "/www/deploy.json";
        try {
            JSONObject json = env.getLocalDeployJson();
            if(json != null) {
                json.put(key, value);
                writeJSONtoPath(pathname, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    protected void publishProgress(Integer integer) {
        listener.onProgress(integer);
    }


    @Override
    public void run() {
        android.os.Process.setThreadPriority(9);

        this.remoteVersions = getRemoteVersions();
        this.localVersions = getLocalVersions();

        // When the local record lacks either menu-package key, both keys are filled from the
        // environment's menu package name and version, and the record is re-read.
        if(localVersions.get("triple_jump") == null ||
                localVersions.get("triple_ver") == null) {
            updateDeploy("triple_ver", env.getMenuPackageVersion());
            updateDeploy("triple_jump", env.getMenuPackageName());

            localVersions = getLocalVersions();
        }

        updateKidUI();
        updateSDK();
        updateFrontDoor();
        updateDoubleJump();

        // Versions are re-read from disk so the listener sees what the updates wrote.
        listener.setVersions(getLocalVersions());

        listener.onPostExecute("kidui", null);
    }

    /**
     * Overwrites the file with the object's JSON text; try-with-resources closes the writer, and
     * I/O errors are only printed.
     */
    private void writeJSONtoPath(String pathname, JSONObject json)  {
        try (FileWriter file = new FileWriter(pathname)) {
            file.write(json.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Keeps only string-valued entries: {"kidver":"5","n":3} gives {kidver=5}, and numbers, arrays
     * and nested objects are dropped.
     */
    private static Map<String, String> toStringMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object obj = object.get(key);
            if(obj instanceof String) {
                map.put(key, (String)obj);
            }
        }
        return map;
    }

    /**
     * Returns an empty map when the text cannot be loaded or parsed, so callers can call get() on
     * the result and only need to handle missing keys.
     */
    private Map<String, String> getVersions(String pathname) {
        JsonUtil jsonUtil = new JsonUtil(env);

        String jsonStr = jsonUtil.loadStringFromPath(pathname);
        if(jsonStr != null) {
            try {
                return toStringMap(new JSONObject(jsonStr));
            } catch (JSONException ex) {
            }
        }

        return new HashMap<>();
    }

    private Map<String, String> getLocalVersions() {
        return getVersions(env.getFilesDir() + "/www/deploy.json");
    }

    private Map<String, String> getRemoteVersions() {
        return getVersions(env.getWebRoot() + "deploy.json");
    }

}
