/*
 * Keeps the user's favourite packages and engines as persisted JSON with "packages" and "engines"
 * arrays. From that JSON it derives a set of content paths and a per-id download status list, and
 * it checks files under the app's "www" directory to tell what is downloaded. init and
 * setFavoritesObj rebuild all three together, and setPackageState later changes only the status
 * list. Lookups for images, audio, completion and favourite membership read that shared state.
 */
package com.sybevik.lfeshell;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesManager implements FavoritesState {

	public enum DownloadState {
		/**
		 * getPackageStatus sets only PENDING or COMPLETE; the other states enter the status list
		 * only through setPackageState.
		 */
		PENDING, DOWNLOADING, COMPLETE, INSUFFICIENT_SPACE, ERROR
	}

	/**
	 * Key under which the favourites JSON is stored in and read from persist.
	 */
	private final String FAVORITES = "FAVORITES";
	private PersistInterface persist;
	/**
	 * Holds the "packages" and "engines" arrays; favoritePaths and downloadStates are derived from
	 * it and must be rebuilt whenever it is replaced.
	 */
	private JSONObject favoritesObj;
	private Set<String> favoritePaths;
	private JSONArray downloadStates;
	private AppEnv env;

	public FavoritesManager(AppEnv env, PersistInterface persist ) {
		this.env = env;
		this.persist = persist;
		init();
	}
	
	/**
	 * With nothing stored, it falls back to empty arrays without writing them back, so storage
	 * stays empty until setFavoritesObj runs.
	 */
	public void init(){
		favoritesObj = this.persist.getJSON(FAVORITES);

		if (favoritesObj == null) {
			favoritesObj = defaultFavoritesObject();
		}

		this.favoritePaths = buildPathsFromJson(this.favoritesObj);
		this.downloadStates = buildDownloadStatus();
		
	}

	/**
	 * Example: {contentType:"engine", id:"E1", version:"2"} gives "E1/engine.2"; {engine:"E1",
	 * id:"P9", version:"3"} gives "E1/P9.3"; without either it gives "P9.3".
	 */
	public static String getContentPath(JSONObject obj) throws JSONException {
		String contentType = obj.getString("contentType");
		String id = obj.getString("id");
		String version = obj.getString("version");

		if (contentType.equals("engine")) {
			return String.format("%s/engine.%s", id, version);
		} else if (obj.has("engine")) {
			return String.format("%s/%s.%s", obj.getString("engine"), id,
					version);
		} else {
			return String.format("%s.%s", id, version);
		}
	}

	/**
	 * A JSONException stops the scan, and the paths collected up to that point are still returned.
	 */
	private static Set<String> buildPathsFromJson(JSONObject obj) {
		Set<String> ids = new HashSet<String>();
		try {

			int i;

			String[] keys = { "packages", "engines" };

			for (String key : keys) {
				JSONArray contents = obj.getJSONArray(key);
				for (i = 0; i < contents.length(); i++) {
					JSONObject content = contents.getJSONObject(i);

					ids.add(getContentPath(content));

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * An object missing either array is ignored silently. Otherwise it replaces the state,
	 * persists it and rebuilds statuses from disk, which discards earlier setPackageState changes.
	 */
	public void setFavoritesObj(JSONObject favorites) {

		if (!favorites.has("packages") || !favorites.has("engines")) {
			return;
		}

		this.favoritesObj = favorites;
		this.favoritePaths = buildPathsFromJson(this.favoritesObj);
		persist.putJSON(FAVORITES, this.favoritesObj);
		this.downloadStates = buildDownloadStatus();

	}

	public String getFavoritesString() {
		// Only entries whose content.json exists locally are listed, under the same two keys.
		return filterDownloaded().toString();
	}

	

	private JSONObject defaultFavoritesObject() {
		JSONObject o = null;
		try {
			o = new JSONObject("{\"packages\":[], \"engines\":[]}");
		} catch (JSONException e) {
			e.printStackTrace();
			o = new JSONObject();
		}
		return o;
	}

	/**
	 * Uses the same formats as getContentPath but tests "engine" before contentType, so an engine
	 * entry that also carries an "engine" field maps to "engine/id.version" here.
	 */
	private String getPkgPath(JSONObject obj) throws JSONException {
		String id = obj.getString("id");
		String version = obj.getString("version");

		if (obj.has("engine")) {
			return String.format("%s/%s.%s", obj.getString("engine"), id,
					version);
		} else if (obj.getString("contentType").equals("engine")) {
			return String.format("%s/engine.%s", id, version);
		} else {
			return String.format("%s.%s", id, version);
		}
	}

	/**
	 * Searches only "packages", and the first entry with this id decides the result. Example:
	 * package P9 version 3 under engine E1 yields "/E1/P9.3/info/P9.jpg" if that file exists,
	 * otherwise null.
	 */
	public String getImagePath(String id) throws JSONException {
		JSONArray packages = this.favoritesObj.getJSONArray("packages");
		for (int i = 0; i < packages.length(); i++) {
			JSONObject pkg = packages.getJSONObject(i);
			String pkgId = pkg.getString("id");
			if (id.equals(pkgId)) {
				String imgPath = String.format("%s/info/%s.jpg", getPkgPath(pkg),
						pkgId);

				if (checkLocalFile(imgPath)) {
					return "/" + imgPath;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as getImagePath, for the package's .m4a file.
	 */
	public String getAudioPath(String id) throws JSONException {
		JSONArray packages = this.favoritesObj.getJSONArray("packages");
		for (int i = 0; i < packages.length(); i++) {
			JSONObject pkg = packages.getJSONObject(i);
			String pkgId = pkg.getString("id");
			if (id.equals(pkgId)) {
				String audioPath = String.format("%s/info/%s.m4a",
						getPkgPath(pkg), pkgId);

				if (checkLocalFile(audioPath)) {
					return "/" + audioPath;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	private DownloadState getPackageStatus(JSONObject obj)
			throws JSONException {
		boolean download = isPackageDownloaded(obj);
		return (download ? DownloadState.COMPLETE : DownloadState.PENDING);

	}

	private JSONObject buildStatusObject(JSONObject obj) throws JSONException {
		JSONObject status = new JSONObject();
		status.put("id", obj.getString("id"));
		status.put("title", obj.getString("title"));
		status.put("status", getPackageStatus(obj).toString());

		return status;
	}

	/**
	 * Changes only the first matching entry that is not already COMPLETE, so COMPLETE is never
	 * downgraded; an unknown id changes nothing.
	 */
	public void setPackageState(String pkgId, DownloadState state) {
		try {
			for (int i = 0; i < this.downloadStates.length(); i++) {
				JSONObject obj = this.downloadStates.getJSONObject(i);
				if (obj.getString("id").equals(pkgId)
						&& !obj.getString("status").equals(
								DownloadState.COMPLETE.toString())) {
					obj.put("status", state.toString());
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the entry's id, or its engine when present, is one of the two listed ids;
	 * such entries get no status entry.
	 */
	private boolean isOfflineContent(JSONObject obj) throws JSONException {
		String id = obj.getString("id");
		if (obj.has("engine")) {
			id = obj.getString("engine");
		}

		return !(id.equals("MOVI") || id.equals("AWRT"));
	}

	/**
	 * Statuses are de-duplicated by id across both arrays, and packages are read first. A package
	 * and an engine sharing an id yield one entry, from the package. A JSONException ends the scan
	 * with the statuses built so far.
	 */
	public JSONArray buildDownloadStatus() {
		JSONArray statuses = new JSONArray();
		Set<String> ids = new HashSet<String>();
		try {
			JSONArray favorites;
			int i;
			String[] keys = { "packages", "engines" };
			for (String key : keys) {
				favorites = this.favoritesObj.getJSONArray(key);
				for (i = 0; i < favorites.length(); i++) {
					JSONObject obj = favorites.getJSONObject(i);
					
					if ( !isOfflineContent(obj)) {
						continue;
					}
					
					String id = obj
							.getString("id");
					if (!ids.contains(id)) {
						JSONObject statusObj = buildStatusObject(obj);
						statuses.put(statusObj);
						ids.add(id);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return statuses;
	}

	public String getDownloadStatusString() {
		return this.downloadStates.toString();
	}

	private boolean isPackageDownloaded(JSONObject pkg) throws JSONException {
		// A package counts as downloaded when content.json exists inside its content path.
		return checkLocalFile(getPkgPath(pkg) + "/content.json");
	}

	private JSONObject filterDownloaded() {
		JSONObject downloadedFavs = new JSONObject();
		try {
			JSONArray favs, filtered;
			int i;
			String[] keys = { "packages", "engines" };
			for (String key : keys) {
				favs = this.favoritesObj.getJSONArray(key);
				filtered = new JSONArray();
				for (i = 0; i < favs.length(); i++) {
					JSONObject pkg = favs.getJSONObject(i);

					if (isPackageDownloaded(pkg)) {
						filtered.put(pkg);
					}
				}
				downloadedFavs.put(key, filtered);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return downloadedFavs;
	}

	private boolean checkLocalFile(String filePath) {
		// Query strings are cut off first: "E1/P9.3/a.html?x=1" checks
		// "<filesDir>/www/E1/P9.3/a.html".
		String path = this.env.getFilesDir() + "/www/"
				+ filePath.split("\\?")[0];
		File f = new File(path);
        return f.exists();
	}

	@Override
	public boolean isComplete(String pkgId) {
		try {
			for (int i = 0; i < this.downloadStates.length(); i++) {
				JSONObject obj = this.downloadStates.getJSONObject(i);
				if (obj.getString("id").equals(pkgId)
						&& obj.getString("status").equals(
								DownloadState.COMPLETE.toString())) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean checkFavorite(String pkgId, String version, String filePath) {
		String path = this.env.getFilesDir() + "/www/"
				+ filePath.split("\\?")[0];
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }

   		String[] dirs = filePath.split("/");
		if (dirs.length < 2) {
            return false;
        }

		boolean favorite = false;
		String exp = dirs[0] + "/content.json";
		// The first branch covers a top directory that is itself a favourite path, such as a
		// standalone "P9.3", with its content.json present.
		if (this.favoritePaths.contains(dirs[0]) && checkLocalFile(exp)) {
			favorite = true;
		} else {
			// For pkgId P9, version 3 and the path above, both id and dir become "E1/P9.3". The
			// file counts as a favourite only if that path is listed, P9 is COMPLETE and
			// E1/P9.3/content.json exists.
			String id = String.format("%s/%s.%s", dirs[0], pkgId, version);
			String dir = String.format("%s/%s", dirs[0], dirs[1]);
			exp = dirs[0] + "/" + dirs[1] + "/content.json";

			if (this.favoritePaths.contains(id) && isComplete(pkgId)
					&& this.favoritePaths.contains(dir) && checkLocalFile(exp)) {
				favorite = true;
			}
		}

        return favorite;
	}

}
