/*
 * Downloads the user's favorite packages and the engines they need into local storage, then
 * deletes downloaded content that is no longer a favorite. run() starts a fresh set of kept paths
 * and, when a saved session exists, calls update(). update() fetches the favorites listing, hands
 * it to the listener, and processes packages already marked complete before the rest, with both
 * groups sharing one cap of 24. downloadPackageList records every package's content path, and the
 * path of each engine it finds, in favoritePaths, and reports a download state per item to the
 * listener. cleanDownloads() then deletes directories under www that are not in that set, so it
 * must follow the downloads in the same pass.
 */
package com.sybevik.lfeshell.updater;

import android.util.Log;

import com.sybevik.lfeshell.AppEnv;
import com.sybevik.lfeshell.FavoritesManager;
import com.sybevik.lfeshell.FavoritesState;
import com.sybevik.lfeshell.UpdateListener;
import com.sybevik.lfeshell.inmon.InmonClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFavoritesTask implements Runnable {
    private AppEnv env;
    private UpdateListener listener;
    /**
     * Holds the content paths of the current run's favorites and their found engines; run()
     * rebuilds it and cleanDownloads() reads it to decide what to keep.
     */
    private Set<String> favoritePaths;
    private FavoritesState favoritesState;

    private boolean isRunning = false;


    public UpdateFavoritesTask(AppEnv env, final UpdateListener listener, FavoritesState favoritesState) {
        this.env = env;
        this.listener = listener;
        this.favoritesState = favoritesState;
    }

    /**
     * Mirrors webRoot + path into /www/ + path. Progress events are not passed on to the listener.
     */
    protected boolean updateContent(String path) {
        ContentUpdater contentUpdater = new ContentUpdater(env, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
            }
        });
        contentUpdater.setSourceUrl(env.getWebRoot() + path);
        contentUpdater.setDestPath("/www/" + path);
        return contentUpdater.update();
    }

    /**
     * A package passes unless its "engine" field is exactly "MOVI" or "AWRT"; a package with no
     * engine field passes.
     */
    public boolean isValidOfflineContent(JSONObject content) throws JSONException {
        if(content.has("engine")) {
            String engine = content.getString("engine");
            if (engine.equals("MOVI") || engine.equals("AWRT")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the engines array in order for the first entry whose "id" equals the given id, and
     * returns null when none matches; an entry without a string "id" makes getString throw
     * JSONException.
     */
    private JSONObject getEngine(String id, JSONArray jEngines) throws JSONException {
        for(int i = 0; i < jEngines.length(); ++i) {
            JSONObject e = jEngines.getJSONObject(i);
            if(e.getString("id").equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The mirrored path comes from FavoritesManager.getContentPath, so the same method serves both
     * packages and engines.
     */
    private boolean updatePackage(JSONObject jPackage) throws JSONException {
        String contentPath = FavoritesManager.getContentPath(jPackage);
        Log.d("LFEUPDATE", contentPath);
        return updateContent(contentPath);
    }

    private int countDownloadedPackages(JSONArray jPackages) throws JSONException {
        int count = 0;
        for(int i = 0; i < jPackages.length(); ++i) {
            JSONObject jPackage = jPackages.getJSONObject(i);
            String id = jPackage.getString("id");
            if(favoritesState.isComplete(id)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Sorts packages into the two caller-supplied arrays by favoritesState completion, keeping the
     * original order within each array.
     */
    private void splitPackages(JSONArray jPackages, JSONArray complete, JSONArray incomplete) throws JSONException {
        for(int i = 0; i < jPackages.length(); ++i) {
            JSONObject jPackage = jPackages.getJSONObject(i);
            String id = jPackage.getString("id");

            if(favoritesState.isComplete(id)) {
                complete.put(jPackage);
            } else {
                incomplete.put(jPackage);
            }
        }
    }


    /**
     * When the favorites request yields null, it returns at once, so favoritePaths stays empty and
     * no cleanup runs.
     */
    public void update() throws JSONException {
        InmonClient client = new InmonClient(this.env);
        JSONObject allFavs = client.get("children/favorites");
        if(allFavs == null) {
            Log.d("LFEFAVORITES", String.format("allFavs == null"));
            return;
        }

        listener.setAPIObject("favorites", allFavs);


        JSONArray jPackages = allFavs.getJSONArray("packages");
        JSONArray jEngines = allFavs.getJSONArray("engines");

        // Complete packages go first so they claim the cap; for example, 10 complete packages
        // leave a cap of 14 for incomplete ones. With 24 or more complete, the second cap is zero
        // or negative, and every incomplete package that reaches the cap check is marked
        // INSUFFICIENT_SPACE.
        final int maxCount = 24;
        JSONArray completePackages = new JSONArray();
        JSONArray incompletePackages = new JSONArray();
        splitPackages(jPackages, completePackages, incompletePackages);

        downloadPackageList(completePackages, jEngines, maxCount);
        downloadPackageList(incompletePackages, jEngines, maxCount - completePackages.length());
        // Cleanup comes after both lists are walked, because favoritePaths must then hold every
        // favorite's path.
        cleanDownloads();
    }

    /**
     * The cap is compared only with the packages successfully downloaded in this call, so failed
     * or skipped packages do not use it up.
     */
    private void downloadPackageList(JSONArray jPackages, JSONArray jEngines, int maxCount) throws JSONException {
        Log.d("LFEFAVORITES", String.format("Favorite Count %d packages : %d engines",
                jPackages.length(), jEngines.length()));
        JSONArray localFavorites = new JSONArray();
        JSONArray localEngines = new JSONArray();
        for(int i = 0; i < jPackages.length(); ++i) {
            JSONObject jPackage = jPackages.getJSONObject(i);
            String id = jPackage.getString("id");


            Log.d("LFEUPDATE", String.format("Freespace Check %d", env.getFilesDir().getUsableSpace()));
            Log.d("LFEUPDATE-STATUS", String.format("Fave Count %d Engine count %d Package %s", localFavorites.length(), localEngines.length(),  jPackage.getString("title")));

            // The package path is recorded before any skip, so a package skipped below keeps its
            // existing download from being deleted by cleanDownloads().
            favoritePaths.add(FavoritesManager.getContentPath(jPackage));
            JSONObject jEngine = null;
            String engineId = null;
            if(jPackage.has("engine")) {
                jEngine = getEngine(jPackage.getString("engine"), jEngines);
                // A package whose engine is not listed is skipped, as when its engine fails.
                if (jEngine == null) {
                    continue;
                }
                engineId = jEngine.getString("id");
                favoritePaths.add(FavoritesManager.getContentPath(jEngine));
            }

            // Below 200 MiB (209,715,200 bytes) of usable space, the package and its engine are
            // marked INSUFFICIENT_SPACE. This check comes before the offline check, so MOVI or
            // AWRT packages are also marked this way when space is low.
            if (env.getFilesDir().getUsableSpace() < 200 * 1024 * 1024) {
                listener.setObjectState(id, FavoritesManager.DownloadState.INSUFFICIENT_SPACE);
                if(engineId != null) {
                    listener.setObjectState(engineId, FavoritesManager.DownloadState.INSUFFICIENT_SPACE);
                }
                continue;
            }

            // A package with a MOVI or AWRT engine is skipped with no state change.
            if (!isValidOfflineContent(jPackage)) {
                continue;
            }

            if(localFavorites.length() >= maxCount) {
                listener.setObjectState(id, FavoritesManager.DownloadState.INSUFFICIENT_SPACE);
                if(engineId != null) {
                    listener.setObjectState(engineId, FavoritesManager.DownloadState.INSUFFICIENT_SPACE);
                }
                Log.d("LFEUPDATE-STATUS", String.format("Too many, Skip Package %s", jPackage.getString("title")));
                continue;
            }

            // The engine is mirrored before its package; if that fails, the engine goes back to
            // PENDING and the package is skipped unmarked. An engine shared by several packages is
            // mirrored again for each one.
            if(jPackage.has("engine")) {
                listener.setObjectState(engineId, FavoritesManager.DownloadState.DOWNLOADING);
                boolean success = updatePackage(jEngine);
                if(success) {
                    localEngines.put(getEngine(jPackage.getString("engine"), jEngines));
                    listener.setObjectState(engineId, FavoritesManager.DownloadState.COMPLETE);
                } else {
                    listener.setObjectState(engineId, FavoritesManager.DownloadState.PENDING);
                    continue;
                }
            }

            listener.setObjectState(id, FavoritesManager.DownloadState.DOWNLOADING);
            boolean success = updatePackage(jPackage);
            if(success) {
                localFavorites.put(jPackage);
                listener.setObjectState(id, FavoritesManager.DownloadState.COMPLETE);
            } else {
                listener.setObjectState(id, FavoritesManager.DownloadState.PENDING);
            }
        }
    }

    @Override
    public void run() {
        this.isRunning = true;
        // A new set on each run means favorites removed since the last run are no longer protected
        // from cleanup.
        this.favoritePaths = new HashSet<>();
        Log.d("LFEFAVORITES", "Start Favorites Update Task");
        try {
            if (env.getSavedSession() != null) {
                Log.d("LFEFAVORITES", "update()");
                update();
            }
        } catch (JSONException ex) {
            Log.d("LFEUPDATE", "Unable to parse Favorites JSON");
        }

        Log.d("LFESTATE", "Complete Favorites Update Task");
        this.isRunning = false;
        // The listener hears of completion even when there was no saved session or the JSON failed
        // to parse.
        listener.onPostExecute(null, null);
    }

    public boolean isRunning() {
        return isRunning;
    }

    private boolean hasContentJson(File child) {
        File contentJson = new File(child.toString() + "/content.json");
        return contentJson.exists();
    }

    /**
     * A directory is expired only when its path relative to www is not a current favorite path and
     * it contains content.json; for example, www/abc/ relativizes to "abc/" and is tested as
     * "abc".
     */
    private boolean expiredFavorite(File child, File tree) {
        String localPath = tree.toURI().relativize(child.toURI()).toString();
        // Drop the trailing '/' of the directory URI to match the favoritePaths entries
        String testPath = localPath.substring(0, localPath.length() - 1);

        if(favoritePaths.contains(testPath)) {
            return false;
        }

        if(hasContentJson(child)) {
            return true;
        }
        return false;
    }

    /**
     * Children are deleted first because File.delete() cannot remove a directory that is not
     * empty.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    protected void cleanDownloads() throws JSONException {
        File tree = new File(env.getFilesDir() + "/www");
        // KIDUI, LF, the menu package and any name containing DLCS are never removed. A kept
        // top-level directory has its direct subdirectories checked as well.
        for(File child : tree.listFiles()) {
            if(child.isDirectory() &&
                    !child.getName().equals("KIDUI") &&
                    !child.getName().equals("LF") &&
                    !child.getName().equals(env.getMenuPackageName() + "." + env.getMenuPackageVersion()) &&
                    !child.getName().contains("DLCS")
                    ) {
                // An expired top-level directory is deleted whole; otherwise each entry directly
                // under it is tested by its two-level path, such as "abc/def".
                if(expiredFavorite(child, tree)) {
                    deleteRecursive(child);
                } else {
                    for(File grandchild : child.listFiles()) {
                        if(expiredFavorite(grandchild, tree)) {
                            deleteRecursive(grandchild);
                        }
                    }
                }
            }
        }
    }
}
