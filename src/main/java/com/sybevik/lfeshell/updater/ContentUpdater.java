/*
 * Brings a local content folder in line with a remote one, using JSON manifests that map each file
 * path to a hash. Callers set the destination, the source URL and the old and new versions, read
 * from deploy JSON files, before calling update(). update() reads the local manifest named after
 * the old version and the remote one named after the new version. It then downloads each file
 * whose hash differs, followed by the new manifest, and removes local files the remote manifest no
 * longer lists. Download progress goes to the listener as a percentage, and every path is checked
 * to stay inside the destination before it is written or deleted.
 */
package com.sybevik.lfeshell.updater;

import android.util.Log;

import com.sybevik.lfeshell.AppEnv;
import com.sybevik.lfeshell.JsonUtil;
import com.sybevik.lfeshell.Version;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @detail Use this class for client-side updates.
 */
public class ContentUpdater {
    /**
     * Installed content version; null selects the unversioned manifest name "/content.json".
     */
    private String oldVersion;
    /**
     * Version to install; after an update with nothing to do it is set to oldVersion when that is
     * known.
     */
    private String newVersion;
    /**
     * Manifest keys start with "/", so they are appended directly: destPath "/files/dj" plus
     * "/a.js" gives "/files/dj/a.js".
     */
    private String destPath;
    private String sourceUrl;
    private AppEnv env;
    private PropertyChangeListener listener;
    /**
     * Path-to-hash map from the local manifest; newFiles holds the same map for the remote
     * manifest.
     */
    private HashMap<String, String> currentFiles;
    private HashMap<String, String> newFiles;
    private List<String> downloadFiles;
    private final JsonUtil jsonUtil;
    /**
     *
     * @param env - the APP env
     * @param listener - progress listener
     */
    public ContentUpdater(AppEnv env, PropertyChangeListener listener) {
        this.env = env;
        this.listener = listener;
        this.jsonUtil = new JsonUtil(env);
    }

    /**
     * Falls back to the installed version when no new version is known.
     */
    public String getNewVersion() {
        return newVersion == null ? oldVersion : newVersion;
    }

    /**
     * Setup local path - prefixed in env.getFilesDir()
     *
     * @param destination
     */
    public void setDestPath(String destination) {
        destPath = env.getFilesDir() + destination;
    }

    /**
     * URL to fetch updates from
     *
     * @param url
     */
    public void setSourceUrl(String url) {
        sourceUrl = url;
    }

    /**
     * A missing file leaves newVersion unchanged, while a file without the field or with
     * unparsable JSON sets it to null.
     */
    public void setVersionFromNewDeploy(String filename, String versionField) {
        String deployJson = jsonUtil.loadStringFromPath(filename);
        if (deployJson != null) {
            try {
                newVersion = new JSONObject(deployJson).getString(versionField);
            } catch (JSONException e) {
                newVersion = null;
            }
        }
    }

    /**
     * Same rules as setVersionFromNewDeploy, applied to oldVersion.
     */
    public void setVersionFromOldDeploy(String filename, String versionField) {
        String deployJson = jsonUtil.loadStringFromPath(filename);
        if (deployJson != null) {
            try {
                oldVersion = new JSONObject(deployJson).getString(versionField);
            } catch (JSONException e) {
                oldVersion = null;
            }
        }

    }

    /**
     * True when the first argument's Version compares as 1 against the second. For nulls: (null,
     * null) gives true, (null, "2") gives false and ("2", null) gives true.
     */
    protected boolean isNewer(String oldVersion, String candidate) {
        if (oldVersion == null) {
            return candidate == null;
        } else if (candidate == null) {
            return true;
        }
        Version v1 = new Version(oldVersion);
        Version v2 = new Version(candidate);
        return (v1.compareTo(v2) == 1);
    }

    /**
     *
     * @return - success of update
     */
    public boolean update() {
        // With oldVersion "5" this reads destPath + "/content.5.json".
        String newContentFile = destPath + contentManifestName(oldVersion);
        // Called as isNewer(newVersion, oldVersion): newVersion null with oldVersion "3" gives
        // false, so an existing manifest skips the update. Both null gives true, so the update
        // still runs.
        if (new File(newContentFile).exists()
                && !isNewer(newVersion, oldVersion)) {
            // manifest exists and nothing newer is available:
            // no update required, but may need version number of installed content
            newVersion = oldVersion != null
                    // keep the installed version
                    ? oldVersion
                    // no installed version known
                    : newVersion;

            return true;
        }
        // A missing or unreadable local manifest yields an empty map, so every file listed
        // remotely is downloaded.
        setCurrentFiles(parseContent(newContentFile));
        // parseContent returns null for an unparsable manifest; treating it as empty makes every
        // remote file count as changed.
        if (getCurrentFiles() == null) {
            setCurrentFiles(new HashMap<String, String>());
        }

        // The remote manifest is read from the source URL; a missing one parses to an empty map,
        // and the empty-map branch below returns true.
        setNewFiles(parseContent(sourceUrl + contentManifestName(newVersion)));
        // A remote manifest that cannot be parsed fails the update: nothing is downloaded or
        // deleted.
        if (getNewFiles() == null) {
            return false;
        }
        // An empty remote manifest ends here, so no local file is removed even if the local
        // manifest lists some.
        if (getNewFiles().isEmpty()) {
            return true;
        }
        List<String> filesForUpdate = findDifferences(getCurrentFiles(), getNewFiles());
        boolean updateFinal = true;
        // The new manifest is downloaded only when at least one file changed.
        if (!filesForUpdate.isEmpty()) {
            Log.d("LFEUPDATE", "Updating files...");
            boolean update = downloadFiles(filesForUpdate);
            // Returning here skips deletion; files already downloaded in this batch stay in place.
            if (!update) {
                return false;
            }
            // get the alternative content file to finalize update load
            updateFinal = downloadFiles(Arrays.asList(contentManifestName(newVersion)));
        }
        // Deletion runs even when the manifest download failed, and the result still reports that
        // failure.
        List<String> filesForDeletion = findMissing(getCurrentFiles(), getNewFiles());
        if (!filesForDeletion.isEmpty()) {
            Log.d("LFEUPDATE", "Deleting files...");
            deleteFiles(filesForDeletion);
        }
        return updateFinal;
    }

    /**
     * Loop over files - download each.
     *
     * @param downloadFiles
     */
    public boolean downloadFiles(List<String> downloadFiles) {
        float fileNumber = 0;
        float fileTotal = downloadFiles.size();
        for (String filename : downloadFiles) {
            try {
                Log.d("LFEUPDATE", "downloading " + filename);
                checkInsideDestPath(filename);
                copyFile(sourceUrl + filename, destPath + filename);
            } catch (IOException e) {
                Log.d("LFEUPDATE", "error downloading " + filename);
                e.printStackTrace();
                return false;
            }
            updateProgress((int) (++fileNumber * 100.0 / fileTotal));
        }
        return true;
    }

    /**
     * Expects {"files": {name: [a, hash, ...]}, "folders": {name: {...}}}. A missing manifest gives
     * an empty map, and one that fails to parse gives null.
     */
    public HashMap<String, String> parseContent(String filename) {
        HashMap<String, String> files = new HashMap<>();
        String contentJson = jsonUtil.loadStringFromPath(filename);
        if (contentJson == null) {
            return files;
        }
        try {
            JSONObject json = new JSONObject(contentJson);
            loadJSON("", files, json);
        } catch (JSONException e) {
            Log.d("LFEUPDATE", "can't parse " + filename);
            return null;
        }
        return files;
    }

    public HashMap<String, String> getCurrentFiles() {
        return currentFiles;
    }

    public void setCurrentFiles(HashMap<String, String> currentFiles) {
        this.currentFiles = currentFiles;
    }

    public HashMap<String, String> getNewFiles() {
        return newFiles;
    }

    public void setNewFiles(HashMap<String, String> newFiles) {
        this.newFiles = newFiles;
    }

    /**
     * Sends a "progress" event with old value 0, capped at 100.
     */
    private void updateProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, "progress", 0, progress);
        listener.propertyChange(event);
    }

    /**
     * Uses getJSONObject, which throws when a key is absent, so every level needs both "files" and
     * "folders" objects or the whole parse returns null.
     */
    private void loadJSON(String prefix, HashMap<String, String> map, JSONObject json) throws JSONException {
        JSONObject files = json.getJSONObject("files");
        if (files != null) {
            // then add files from json
            addFiles(prefix, map, files);
        }
        JSONObject folders = json.getJSONObject("folders");
        if (folders != null) {
            // then add folders from json
            addFolders(prefix, map, folders);
        }
    }

    /**
     * Only array entries are taken, and element 1 is the hash; an array shorter than two elements
     * throws and fails the parse.
     */
    private void addFiles(String prefix, HashMap<String, String> map, JSONObject files) throws JSONException {
        Iterator<String> iter = files.keys();
        while (iter.hasNext()) {
            String filename = iter.next();
            Object obj = files.get(filename);
            if (obj instanceof JSONArray) {
                JSONArray metaData = files.getJSONArray(filename);
                map.put(prefix + "/" + filename, metaData.getString(1));
            }
        }
    }

    /**
     * Recurses into each object entry with the folder name added to the prefix; entries that are
     * not objects are skipped.
     */
    private void addFolders(String prefix, HashMap<String, String> map, JSONObject folders) throws JSONException {
        Iterator<String> iter = folders.keys();
        while (iter.hasNext()) {
            String filename = iter.next();
            Object obj = folders.get(filename);
            if (obj instanceof JSONObject) {
                JSONObject folder = folders.getJSONObject(filename);
                loadJSON(prefix + "/" + filename, map, folder);

            }
        }
    }

    /**
     * @param map - hashmap containing filename-hashCode pairs
     * @param map2 - hashmap containing filename-hashCode pairs
     *
     * @return keys which are in map but not in map2
     */
    public List<String> findMissing(HashMap<String, String> map, HashMap<String, String> map2) {
        Set<String> missing = new HashSet(map.keySet());
        missing.removeAll(map2.keySet());
        return new ArrayList<>(missing);
    }

    /**
     * Return the keys of map2 whose value differs from the one in map.
     *
     * @param map - hashmap containing filename-hashCode pairs
     * @param map2 - hashmap containing filename-hashCode pairs
     *
     * @return List&lt;String&gt; of keys with a non-null value in map2 that is missing or different in map
     */
    public List<String> findDifferences(HashMap<String, String> map, HashMap<String, String> map2) {
        List<String> updated = new ArrayList<>();
        Iterator<String> keysFromMap2 = map2.keySet().iterator();
        while (keysFromMap2.hasNext()) {
            String key = keysFromMap2.next();
            if (map2.get(key) == null) {
                continue;
            }
            // Local {"/a":"1","/b":"2"} against remote {"/a":"1","/b":"3","/c":"4"} gives "/b" and
            // "/c"; a key missing locally compares against null.
            if (!map2.get(key).equals(map.get(key))) {
                updated.add(key);
            }
        }
        return updated;
    }

    /**
     * Version "7" gives "/content.7.json".
     */
    private String contentManifestName(String version) {
        return version != null ? "/content." + version + ".json" : "/content.json";
    }

    /**
     * Creates the parent folders of a file path: "/f/dj/lib/b.js" creates "/f/dj/lib", and a path
     * ending in "/" is created as is.
     */
    private void ensurePath(String filename) {
        String path = filename.endsWith("/") ? filename : filename.substring(0, filename.lastIndexOf("/"));
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The source is opened through jsonUtil.openFile, and the destination file is overwritten.
     * Try-with-resources closes both streams even when the copy fails midway.
     */
    private void copyFile(String sourceURL, String destinationFilename) throws IOException {
        ensurePath(destinationFilename);
        try (InputStream in = jsonUtil.openFile(sourceURL);
             OutputStream out = new FileOutputStream(destinationFilename)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        }
    }

    /**
     * Paths outside the destination are logged and skipped, and the rest are still deleted;
     * folders left empty are not removed.
     */
    private void deleteFiles(List<String> filesForDeletion) {
        for (String filename : filesForDeletion) {
            Log.d("LFEUPDATE", "deleting " + filename);
            try {
                checkInsideDestPath(filename);
            } catch (IOException e) {
                Log.d("LFEUPDATE", "error deleting " + filename);
                continue;
            }
            new File(destPath + filename).delete();
        }
    }

    /**
     * Canonical paths resolve "..", so destPath "/f/dj" with "/../x" becomes "/f/x" and is
     * rejected. The trailing separator keeps a sibling such as "/f/dj2" from passing the prefix
     * test.
     */
    private void checkInsideDestPath(String filename) throws IOException {
        String base = new File(destPath).getCanonicalPath();
        String target = new File(destPath + filename).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("File outside of destination: " + filename);
        }
    }
}
