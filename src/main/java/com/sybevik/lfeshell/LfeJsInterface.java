/*
 * Bridges a WebView page to the native LfeApplication: the page calls the JavascriptInterface
 * methods, which either forward to the app, hand off to the abstract hooks that a concrete
 * subclass supplies (overlay, navigation, playback, purchases, running script), or read and update
 * cached copies of the page's localStorage and sessionStorage held as JSON text. Answers go back
 * either as return values or as script passed to execute. The two storage strings are shared
 * state: the page pushes them in through localStorage and sessionStorage, and getLocalStorage and
 * getSessionStorage normalise them before returning. The clearKid flag is set by token and
 * consumed by the next fixSessionStorage, so that order matters.
 */
package com.sybevik.lfeshell;

import android.content.pm.ActivityInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class LfeJsInterface {

	private static final String TAG = "LFEJSBRIDGE";

	/**
	 * Supplies the session, network state, package names and versions, and the resource paths;
	 * assigned once in the constructor and never replaced.
	 */
	private LfeApplication app = null;
	private AppEnv env = null;
	/**
	 * Raw JSON text of the page's localStorage; null until something sets it, and reset to null by
	 * checkOnline.
	 */
	private String localStorage = null;
	private String sessionStorage = null;
	private boolean disableOffline = false;
	/**
	 * Set by an empty or null parent token and cleared by fixSessionStorage once it has removed
	 * lfe_user_index, so only one fix sees it.
	 */
	private boolean clearKid = false;

	/**
	 * ctor
	 *
	 * @param app parent app
	 * @param env parent app's env
	 */
	public LfeJsInterface(LfeApplication app, AppEnv env) {
		this.app = app;
		this.env = env;
	}

    /**
     * set local Storage
     *
     * @param state json string repr
     */
    @JavascriptInterface
    public void lstor(final String state) {
        localStorage(state);
    }

    @JavascriptInterface
    public void waiting() {
        Log.d(TAG, "state id waiting for in localstorage");
        // pass the stored JSON as a properly escaped JS string literal
        String data = localStorage == null ? "null" : localStorage;
        // With nothing stored, the page receives the four-letter text null as a string, not a JS
        // null, because the value is quoted like any other.
        execute("LF._.setData(" + JSONObject.quote(data) + ")");
    }

    /**
     * terminate the process.
     *
     */
	@JavascriptInterface
	public void exit() {
		// Ends the whole process at once, with no activity teardown.
		System.exit(0);
	}

    /**
     * show the loading overlay.
     *
     */
    @JavascriptInterface
    public void showOverlay() {
        Log.d(TAG, "showOverlay");
        showLoadingOverlay("Loading...");
    }

    /**
     * Token
     * clear the current parent token.
     *
     */
    @JavascriptInterface
    public void token() {
        // Passing null makes token(String) set clearKid and hand null to the app's session.
        token(null);
    }

    /**
     * set current parent token. A null or empty token also clears
     * the selected kid on the next session storage fix.
     *
     * @param token parent token
     */
    @JavascriptInterface
    public void token(String token) {
        Log.d(TAG, "token = " + token);
        if (token == null || token.isEmpty()) {
            clearKid = true;
        }
        // Runs even for an empty token, so the app session is cleared as well as the kid selection
        // being flagged.
        app.setSession(token);
    }

	@JavascriptInterface
	public void aktoken(String state) {
		try {
			JSONObject obj = new JSONObject(state);
			String token = obj.getString("akamaiToken");
			if (token != null) {
				app.setAkamaiToken(token);
			}
		} catch (JSONException e1) {
			Log.d(TAG, "Unable to parse token " + state);
		}
	}

    @JavascriptInterface
    public void showOverlay(int p) {
        Log.d(TAG, "showOverlay w progress");
        showLoadingOverlay("Loading...");
        // The overlay is shown before the progress is set, so the value lands on a visible
        // overlay.
        setLoadingProgress(p);
    }

	@JavascriptInterface
	public void updateProgress(float p) {
		// Takes a fraction and turns it into a percentage: 0.456 becomes Math.round(45.6) = 46.
		setLoadingProgress(Math.round(p * 100f));
	}

    @JavascriptInterface
    public void hideOverlay() {
        hideLoadingOverlay();
        Log.d(TAG, "hideOverlay");
        // while we have the overlay showing, we do not get
        // any resize events (which relayout everything),
        // so when we exit, we should fire one
        execute("window.dispatchEvent(new Event('resize'));");
    }

	abstract void hideLoadingOverlay();

	abstract void showLoadingOverlay(String stage);

	abstract void setLoadingProgress(int progress);

	@JavascriptInterface
	public void setOrientation(String or) {
		Log.d(TAG, "setOrientation " + or);
		// Any other string matches no case and leaves the current orientation unchanged.
		switch (or) {
        case "portrait":
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
        case "landscape":
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
        case "unlocked":
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            break;
		}
	}

	abstract void execute(String script);

	abstract void setOrientation(final int reqd);

	@JavascriptInterface
	public void favoritesChanged() {
		Log.d(TAG, "favoritesChanged");
		onFavoritesChanged();
	}

	@JavascriptInterface
	public void playVideo(final String file) {
		onPlayVideo(file);
	}

	@JavascriptInterface
	public String catalog(int max) {
		return app.getFavoritesString();
	}

    /**
     * force offline mode
     *
     */
    @JavascriptInterface
    public void offline() {
        app.forceOffline();
    }



	/**
	 * go.
	 *
	 * Navigate to a page of a module. The Kid UI and the menu are loaded natively.
	 *
	 * @param module short name, like KIDUI
	 * @param version module version
	 * @param path path to file within module
	 * @return always an empty string
	 */
	@JavascriptInterface
	public String go(String module, String version, String path) {
		Log.d(TAG, "go no depth name=" + module + " ver=" + version + " path=" + path);
		return go(module, version, path, 0);
	}

	/**
	 * go with depth.
	 *
	 * @param depth number of segments down to start page, used only when offline is disabled
	 */
	@JavascriptInterface
	public String go(String module, String version, String path, int depth) {
		Log.d(TAG, String.format("go name= %s ver=%s path=%s depth=%d", module, version, path, depth));
		// Custom-URL mode overrides all module logic: the path is used as the target as given, and
		// version and depth are ignored.
		if (env.isCustomUrl()) {
			Log.d(TAG, String.format("CustomUrlMode detected"));
			execute("window.location = " + JSONObject.quote(path) + ";");
			return "";
		}
		if ("KIDUI".equals(module)) {
			loadKidUI();
			lazyFavoritesUpdate();
			return "";
		}

		// Checked after KIDUI and before the undefined case, so a menu package named KIDUI would
		// load the Kid UI instead.
		if (app.getMenuPackageName().equals(module)) {
			loadMenu();
			return "";
		}

		// undefined module: load Kid UI
		if ("undefined".equals(module)) {
			loadKidUI();
			lazyFavoritesUpdate();
			return "";
		}
		// installed modules load from the local www root, otherwise use
		// depth logic (offline disabled) or the web root.
		String url = path, dottedPath = null;
		// Example: for an uninstalled module with offline disabled, depth 2 and path a/index.html,
		// the target becomes ../../a/index.html; with offline enabled it becomes the web root
		// followed by a/index.html.
		if (hasFavorite(module, version, path)) {
			// 'installed', go to downloaded module
			url = "/www/" + path;
		} else if (disableOffline) {
			// offline disabled, use depth logic
			dottedPath = depthString(depth);
			url = dottedPath + path;
		} else {
			url = env.getWebRoot() + path;
		}
		// Quoting makes the URL a JS string literal, so quotes or backslashes in the path cannot
		// break the assignment.
		execute("window.location = " + JSONObject.quote(url) + ";");
		return "";
	}

	private String expandPipe(String inPath) {
		String outPath = inPath;
		if (inPath.contains("|")) {
			final String[] parts = inPath.split("|", 2);
			if (parts.length == 2) {
				final String path = parts[1];
				final int depth = Integer.parseInt(parts[0]);
				outPath = depthString(depth) + path;
			}
		}
		return outPath;
	}

	abstract boolean hasFavorite(String sn, String ver, String inPath);

	/**
	 * Gives ./ for a depth of zero or less; otherwise a char array of depth NUL characters has
	 * each one replaced, so a depth of 3 gives ../../../.
	 */
	private String depthString(int depth) {
		if (depth < 1) {
			return "./";
		}
		return new String(new char[depth]).replace("\0", "../");
	}

	public void setDisableOffline(boolean f) {
		disableOffline = f;
	}


	private String getGoName(String inPath) {
		String name = inPath;
		if (inPath.contains("|")) {
			final String[] parts = inPath.split("|", 2);
			if (parts.length == 2) {
				name = parts[1];
			}
		}
		return name;
	}

	/** loadMenu
	 *
	 * loads the start page of the menu package.
	 *
	 */
	abstract void loadMenu();

	abstract void loadStartPage();

	/**
	 * web root URL.
	 *
	 * @return web root of the environment
	 */
	@JavascriptInterface
	public String getLFAURL() {
		return env.getWebRoot();
	}

	@JavascriptInterface
	public String getLocalStorage() {
		Log.d(TAG, "getLocalStorage");
		fixLocalStorage();
		// fixLocalStorage turns null into {}, so the page gets at least ({}); the parentheses let
		// the page evaluate the text as an object expression rather than a block.
		return "(" + localStorage + ")";
	}

	@JavascriptInterface
	public String getSessionStorage() {
		Log.d(TAG, "getSessionStorage");
		fixSessionStorage();
		// If fixSessionStorage fails to parse the stored text, the old value is returned as it is,
		// which may be (null).
		return "(" + sessionStorage + ")";
	}

	@JavascriptInterface
	public void localStorage(final String state) {
		Log.d(TAG, "set localStorage to" + state);
		// An empty object does not overwrite a previously cached state, but it is still parsed
		// below.
		if (!state.equals("{}")) {
			localStorage = state;
		}
        try {
            JSONObject obj = new JSONObject(state);
            // getString throws when the key is missing, so a state without lfe_parent_token only
            // logs and leaves the session unchanged.
            String session = obj.getString("lfe_parent_token");
            if (session != null) {
                app.setSession(session);
            }
        } catch (JSONException e1) {
            Log.d(TAG, "Unable to parse " + state);
        }

	}

	@JavascriptInterface
	public void sessionStorage(final String state) {
		Log.d(TAG, "set sessionStorage to" + state);
		if (!state.equals("{}")) {
			sessionStorage = state;
		}
	}

	public void setLocalStorage(String offline) {
		localStorage = offline;
	}

	public void setSessionStorage(String ss) {
		Log.d(TAG, "setSessionStorage");
		sessionStorage = ss;
	}

	/**
	 * Null storage gives an empty object; text that is not valid JSON throws to the caller.
	 */
	private JSONObject getSessionStorageObject() throws  JSONException {
		if (sessionStorage == null) {
			return new JSONObject();
		}
		return new JSONObject(sessionStorage);
	}

	/**
	 * Fills in defaults only for keys that are missing, except lfe_loop_offline and
	 * lfe_environment, which are overwritten on every call; the result is written back as JSON
	 * text.
	 */
	public void fixSessionStorage() {
		try {
			JSONObject obj = getSessionStorageObject();
			boolean offLineMode = ! app.getOnline();
			obj.put("lfe_loop_offline", offLineMode);
			if (obj.has("lfe_module_id")) {
				// The placeholder undefined is mapped to KIDUI, matching how go treats an
				// undefined module.
				if (obj.getString("lfe_module_id").equals("undefined")) {
					obj.put("lfe_module_id", "KIDUI");
				}
			}
			if (! obj.has("lfe_kidui")) {
				obj.put("lfe_kidui", "KIDUI");
			}
			if (! obj.has("lfe_kidver")) {
				obj.put("lfe_kidver", app.getKidUIVersion());
			}
			if(! obj.has("lfe_triple_jump")) {
				obj.put("lfe_triple_jump", app.getMenuPackageName());
			}
			if(! obj.has("lfe_triple_ver")) {
				obj.put("lfe_triple_ver", app.getMenuPackageVersion());
			}
			if (clearKid) {
				clearKid = false;
				if (obj.has("lfe_user_index")) {
					obj.remove("lfe_user_index");
				}
				// Overwrites any kid version the page had stored, even though the default above
				// only fills a missing one.
				obj.put("lfe_kidver", app.getKidUIVersion());
			}
			// This local shadows the env field, so below this point env means the prefix string.
			String env = app.getEnvironmentPrefix();
			if (env != null) {
				obj.put("lfe_environment", env);
			}
			sessionStorage = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the page back to the Kid UI by forcing lfe_module_id and dropping lfe_last_module,
	 * while keeping the other keys; unlike fixSessionStorage it reads getNetworkState for the
	 * offline flag.
	 */
	public void resetSessionStorage() {
		try {
			JSONObject obj = getSessionStorageObject();
			boolean offLineMode = !app.getNetworkState();
			obj.put("lfe_loop_offline", offLineMode);
			obj.put("lfe_module_id", "KIDUI");
			obj.remove("lfe_last_module");
			sessionStorage = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void fixLocalStorage() {
		if (localStorage == null) {
			localStorage = "{}";
		}
	}

	@JavascriptInterface
	public void enterDashboard() {
		// no-op
	}


	@JavascriptInterface
	public boolean getOnline() {
		return app.getNetworkState();
	}

	@JavascriptInterface
	public void checkOnline() {
		// Runs only when the network is up and the session says the page is looping offline: the
		// session is reset, the cached localStorage is dropped and the Kid UI reloads.
		if (app.getNetworkState(false)) {
			String offLineValue = getSessionStorageValue("lfe_loop_offline");
			if ((offLineValue != null) && ((offLineValue.equals("true")))) {
				resetSessionStorage();
				localStorage = null;
				loadKidUI();
			}
		}
	}



	@JavascriptInterface
	public void checkOffline() {
		if (!app.getNetworkState(true)) {
			String offLineValue = getSessionStorageValue("lfe_loop_offline");
			// A missing flag counts like false, so a fresh session with the network down is also
			// forced offline.
			if ((offLineValue == null) || ((offLineValue.equals("false")))) {
				app.forceOffline();
			}
		}
	}

	/**
	 * Takes a JSON array of keys and returns a JSON object of key to path; keys with no thumbnail
	 * are left out, and if the input does not parse, only the entries added so far are returned.
	 */
	@JavascriptInterface
	public String getImages(final String in, boolean small) {

		JSONObject map = new JSONObject();
		Log.d(TAG, String.format("getImages keys=%s small=%s", in, small ? "true" : "false"));
		try {
			JSONArray keys = new JSONArray(in);
			for (int i = 0; i < keys.length(); i++) {
				String what = keys.getString(i);
				String path = app.getThumbPath(what);
				if (path != null) {
					if (small) {
						// Every .jpg in the path is replaced: /t/a.jpg becomes /t/a_sm.jpg, then
						// is returned as ../t/a_sm.jpg.
						path = path.replace(".jpg", "_sm.jpg");
					}
					map.put(what, ".." + path);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map.toString();
	}

	/**
	 * Same shape as getImages but with audio paths and no small variant.
	 */
	@JavascriptInterface
	public String getTitleAudio(final String in) {

		JSONObject map = new JSONObject();
		Log.d(TAG, String.format("getAudio keys=%s", in));
		try {
			JSONArray keys = new JSONArray(in);
			for (int i = 0; i < keys.length(); i++) {
				String what = keys.getString(i);
				String path = app.getAudioPath(what);
				if (path != null) {
					map.put(what, ".." + path);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map.toString();
	}


	@JavascriptInterface
	public String getDownloadInfo() {

		return app.getDownloadInfo();
	}

	/**
	 * Purchase
	 * start a purchase for the given SKU.
	 *
	 * @param sku
	 * @return always an empty string
	 */
	@JavascriptInterface
	public String purchase(final String sku) {
		onPurchase(sku);
		return "";
	}

	/**
	 * InAppPurchase()
	 * start a purchase for the given SKU.
	 *
	 * @param sku
	 * @return always an empty string
	 */
	@JavascriptInterface
	public String inAppPurchase(final String sku) {
		onPurchase(sku);
		return "";
	}

	abstract void onPurchase(String sku);

	/**
	 * Keeps the four-argument form callable from the page while sharing the one-argument purchase
	 * path.
	 */
	@JavascriptInterface
	public String inAppPurchase(final String sku, String aut, String email, String cat) {
		// the extra parameters are ignored
		return inAppPurchase(sku);

	}

	@JavascriptInterface
	public void restorePurchase() {
		onRecoverPurchase();
	}

	abstract void onRecoverPurchase();

	@JavascriptInterface
	public String postReceiptFailed() {
		return "";
	}

	@JavascriptInterface
	public String setIframe(final String forNavigation) {
		return "";
	}

	@JavascriptInterface
	public void navError(String header, String err) {
		app.modalDialog(header + "\n" + err);
	}

	@JavascriptInterface
	public void triggerSignupEvent(String user, String method) {
		app.signUpEvent(user, method);
	}

	@JavascriptInterface
	public void flushComplete() {
	}

	@JavascriptInterface
	public void print(String portraitOrLandscape) {
		app.print(portraitOrLandscape);
	}

	@JavascriptInterface
	public void print() {
		app.print("portrait");
	}

	@JavascriptInterface
	public void error(String cat, String msg) {
		app.reportError(cat, msg);
	}

    @JavascriptInterface
    public void childID(String id) {
        // A non-numeric id throws NumberFormatException here, which this method does not catch.
        app.setChildID(Long.parseLong(id));
    }


    abstract void onFavoritesChanged();

	abstract void onPlayVideo(String inLfeUrl);

	abstract void lazyFavoritesUpdate();

	abstract void loadKidUI();

	@JavascriptInterface
	public void launch(String name) {
        app.launch(name, null);
    }

	@JavascriptInterface
	public void install(String sku) {
		Log.d(TAG, String.format("Install SKU %s", sku));
		app.installPackage(sku);
	}

	@JavascriptInterface
	public void uninstall(String sku) {
		Log.d(TAG, String.format("Uninstall SKU %s", sku));
		app.uninstallPackage(sku);
	}

	@JavascriptInterface
	public void context(String ctxt) {
		app.setUiContext(ctxt);
	}

	@JavascriptInterface
	public String getCatalog() {
		return app.getDJCatalog();
	}

	@JavascriptInterface
	public void screenLock(boolean lock) {
		Log.d(TAG, String.format("Screen lock %s", lock ? "Y" : "N"));
		app.screenLock(lock);
	}

	@JavascriptInterface
	public void sendKochavaEvent(String json) {
		app.sendKochavaEvent(json);
	}

	/**
	 * pullStorageValues
	 * ask the page to push its session and local storage back to us,
	 * so that we have them available here.
	 *
	 */
	public void pullStorageValues() {
		// The page answers by calling sessionStorage and localStorage on this bridge, so the
		// cached values change only when those calls arrive, not by the time this returns.
		execute("lfand.sessionStorage(JSON.stringify(sessionStorage));");
		execute("lfand.localStorage(JSON.stringify(localStorage));");
	}

    /**
     * log the Kid UI points of each saved state on console
     */
    public void logLocalStorage() {
        // The text null can arrive from the page's JSON.stringify, so it is skipped like a real
        // null.
        if (localStorage == null || localStorage.equals("null")) return;
        try {
            JSONObject obj = new JSONObject(localStorage);
            String saveState = obj.getString("lfe_save_states");
            // The save states are held as a JSON array stored as a string, and each element is
            // itself a JSON string, hence the nested parsing.
            JSONArray arr = new JSONArray(saveState);
            for (int i = 0; i < arr.length(); ++i ) {
                JSONObject state = new JSONObject(arr.getString(i));
                String moduleId = state.getString("moduleID");
                if (moduleId.equals("KIDUI")) {
                    JSONObject jsState = state.getJSONObject("state");
                    JSONObject kidUiData = jsState.getJSONObject("kidUIData");
                    JSONObject pointsData = kidUiData.getJSONObject("pointsData");
                    Log.d(TAG, String.format("state id %d points %d", state.getInt("childID"),
                        pointsData.getInt("totalPoints")));
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getSessionStorageValue
     * get a key from session storage
     *
     * @param key
     * @return null if key does not exist or session storage is not yet initialized.
     */
    public String getSessionStorageValue(String key) {
        try {
            JSONObject obj = getSessionStorageObject();
            if (obj.has(key)) {
                // Non-string values come back as text, which is how checkOnline and checkOffline
                // compare the stored boolean with true and false.
                return obj.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
