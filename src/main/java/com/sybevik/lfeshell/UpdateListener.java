/*
 * Callbacks from an update or download process: progress percent, step labels, per-object download
 * state and API responses, version info, a deprecation flag, and completion with the set of added
 * files.
 */
package com.sybevik.lfeshell;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface UpdateListener {
        public void onPostExecute(String step, Set<String> filesAdded);
        public void onProgress(int pct);
        public void setStepLabel(String label);
        public void setObjectState(String id, FavoritesManager.DownloadState state);
        public void setAPIObject(String id, JSONObject resp);
        public void setVersion(String name, String version);
        public void setVersions(Map<String, String> versions);
        public void setDeprecated(Boolean deprecated);
    }
