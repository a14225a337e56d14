/*
 * Key-based storage of strings and JSON objects, with removal of a key.
 */
package com.sybevik.lfeshell;

import org.json.JSONObject;

	public interface PersistInterface {
		public String getStr(String key);
		public void putStr(String key, String value);
		public JSONObject getJSON(String key);
		public void putJSON(String key, JSONObject obj);
		public void deletePref(String key);
	}
