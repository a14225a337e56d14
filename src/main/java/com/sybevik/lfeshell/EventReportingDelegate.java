/*
 * Builds JSON event records that share one set of context fields and posts them to the "events"
 * endpoint through an InmonClient. reportError and reportEvent post from a new background thread.
 * reportException posts on the calling thread, after it relaxes that thread's StrictMode policy.
 * Every record starts from buildBaseEvent, and later addField calls replace keys it already set,
 * such as "type".
 */
package com.sybevik.lfeshell;

import android.os.StrictMode;

import com.sybevik.lfeshell.inmon.InmonClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReportingDelegate{

	private final AppEnv _env;
	private InmonClient _client;
	private String _device;
	private String _channel;

	public EventReportingDelegate(AppEnv env) {
		_env = env;
		_client = new InmonClient(_env);
		_device = "na";
		_channel = _env.getChannel();
		
	}

	public void reportError(String errorType, String payload) {
		// buildBaseEvent has already set "type" to "error"; putting the same key again replaces
		// that value rather than adding a second one.
		JSONObject json = buildBaseEvent();
		addField(json, "type", "error");
		addField(json, "errortype", errorType);
		addField(json, "payload", payload);

		postEvent(json);
	}
	
	public void reportEvent(String type,String payload) {
		JSONObject json = buildBaseEvent();
		addField(json, "type", type);
		addField(json, "payload", payload);

		postEvent(json);
	}

	public void reportException(Throwable error) {
		JSONObject json = buildJsonForException(error);
		addField(json, "type", "error");

		// report exceptions from the UI-Thread
		android.os.StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		android.os.StrictMode.setThreadPolicy(policy);

		_client.post("events", json);

	}

	private JSONObject buildBaseEvent() {
		JSONObject json = new JSONObject();
		addField(json, "type", "error");
		addField(json, "platform", _channel);
		addField(json, "context", _env.getUiContext());
		addField(json, "device", _device);
		addField(json, "session", _env.getSavedSession());
		addField(json, "version", "");
		// Milliseconds since the epoch at the moment the record is built, not when it is sent.
		addField(json, "reportdate", (new Date()).getTime());
		addField(json, "childID", _env.getChildID());
		addField(json, "useragent", _env.getUserAgent());

		return json;
	}

	private JSONObject buildJsonForException(Throwable error) {
		JSONObject json = buildBaseEvent();
		StackTraceElement[] trace = error.getStackTrace();
		// Keeps at most the top five frames: a 12-frame trace gives frames 0 to 4, a 3-frame trace
		// keeps all three, and an empty trace adds no frame lines.
		StackTraceElement[] stack = Arrays.copyOfRange(trace, 0, Math.min(trace.length, 5));
		List<Object> list = new ArrayList<Object>();

		list.add(error.getMessage());

		for (StackTraceElement s : stack) {
			list.add(s.toString());
		}
		Throwable cause = error.getCause();
		// When the error has a cause, errortype carries that cause's message; otherwise it is the
		// thrown class's fully qualified name.
		addField(json, "errortype", cause != null ? cause.getMessage() : error.getClass().getName());
		addField(json, "payload", StringUtils.join(list, "\n"));
		return json;
	}

	/**
	 * JSONException from put is swallowed, so a bad key or value leaves that field out and the
	 * record is still sent; the same object is returned for chaining.
	 */
	private JSONObject addField(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// ignored
		}
		return json;
	}

	/**
	 * Each call starts its own thread, so two events reported in a row may reach the server in
	 * either order.
	 */
	private void postEvent(final JSONObject json) {
		new Thread(new Runnable() {
			public void run() {
				_client.post("events", json);
			}
		}).start();
	}
}
