/*
 * Calls a JSON service whose address is the API root from AppEnv plus a path, and sends a caller
 * id header and, when one is known, a session token header. getString handles GET, and sendString
 * handles PUT, POST and DELETE with a JSON body. Both return the raw body only for a successful
 * response and return null otherwise. get, getArray, put, post and delete wrap those calls, parse
 * the body and extract its "data" member. On any failure they return an empty object or array
 * instead. The session given to setSession takes priority, and when it is null each request falls
 * back to the session saved in the env.
 */
package com.sybevik.lfeshell.inmon;

import android.util.Log;

import com.sybevik.lfeshell.AppEnv;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InmonClient {

    public enum HttpMethod {
        GET,
        PUT,
        POST,
        DELETE;
    }

    /**
     * The path is appended by plain concatenation, so the root plus "/items" gives the root
     * followed by /items with no separator added.
     */
    private String apiroot;
    private AppEnv env;
    /**
     * Null means getSession reads the env's saved session again on every request, so a session
     * saved later is picked up without calling setSession.
     */
    private String session = null;
    /**
     * Sent as the x-caller-id header on every request.
     */
    private final String callerId = "YOUR_CALLER_ID";

    /**
     * The API root and session are copied once here, so later env changes to them are not seen,
     * except in the unknown-host log in getString, which reads env.getApiRoot() again.
     */
    public InmonClient(AppEnv appEnv) {
        this.env = appEnv;
        this.apiroot = appEnv.getApiRoot();
        this.session = appEnv.getSession();
    }

    /**
     * Passing null switches back to the env's saved session.
     */
    public void setSession(String session) {
        this.session = session;
    }

    /**
     * A non-2xx response or an unknown host gives null, and other network failures are thrown as
     * IOException to the caller.
     */
    public String getString(String path) throws IOException {
        // A new client is built per request, and only the cookie store is carried across requests.
        OkHttpClient client = HttpClientBuilder.buildClient(env);
        Request.Builder builder = new Request.Builder()
                .url(apiroot + path);
        // As in sendString, the session header is added only when a session is known.
        if (getSession() != null) {
            builder = builder.addHeader("x-session-token", getSession());
        }
        Request request = builder
                .addHeader("x-caller-id", callerId)
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                // string() consumes the body, so the payload is kept in a local variable for both
                // the log and the return.
                String responsePayload = response.body().string();
                Log.d("LFEINFO", String.format("Inmon Service %s Response: %s", path, responsePayload));
                return responsePayload;
            }
            Log.d("LFEINFO", String.format("Inmon Service Error %s", path));
            if (response != null && response.body() != null) {
                Log.d("LFEINFO", String.format("Inmon Service Error Response %s", response.body().string()));
            }
        } catch (UnknownHostException exception) {
            Log.d("LFEUPDATE", String.format("Inmon host not found %s", env.getApiRoot()));
        }
        return null;
    }

    /**
     * Expects an object with a "data" object, so {"data":{"id":1}} returns {"id":1}. A failed
     * request, bad JSON or a missing "data" all return an empty JSONObject, so callers cannot tell
     * a failure from empty data.
     */
    public JSONObject get(String path) {
        try {
            return new JSONObject(getString(path)).getJSONObject("data");
        } catch (JSONException e) {
            Log.d("LFEUPDATE", String.format("Bad JSON at %s", path));
        } catch (NullPointerException e) {
            Log.d("LFEUPDATE", String.format("No JSON at %s", path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Same as get, but "data" must be an array; unlike get, only JSON, null and IO failures are
     * caught here, so other runtime exceptions reach the caller.
     */
    public JSONArray getArray(String path) {
        try {
            return new JSONObject(getString(path)).getJSONArray("data");
        } catch (JSONException e) {
            Log.d("LFEUPDATE", String.format("Bad JSON at %s", path));
        } catch (NullPointerException e) {
            Log.d("LFEUPDATE", String.format("No JSON at %s", path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Sends PUT with an empty string as the JSON body.
     */
    public JSONObject put(String path) {
        try {
            return new JSONObject(putString(path, "")).getJSONObject("data");
        } catch (JSONException e) {
            Log.d("LFEUPDATE", String.format("Bad JSON at %s", path));
        } catch (NullPointerException e) {
            Log.d("LFEUPDATE", String.format("No JSON at %s", path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * A null data makes toString throw NullPointerException inside the try, which is logged as "No
     * JSON" and returns an empty object.
     */
    public JSONObject post(String path, JSONObject data) {
        try {
            return new JSONObject(postString(path, data.toString())).getJSONObject("data");
        } catch (JSONException e) {
            Log.d("LFEUPDATE", String.format("Bad JSON at %s", path));
        } catch (NullPointerException e) {
            Log.d("LFEUPDATE", String.format("No JSON at %s", path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Sends DELETE with an empty string as the JSON body.
     */
    public JSONObject delete(String path) {
        try {
            return new JSONObject(deleteString(path, "")).getJSONObject("data");
        } catch (JSONException e) {
            Log.d("LFEUPDATE", String.format("Bad JSON at %s", path));
        } catch (NullPointerException e) {
            Log.d("LFEUPDATE", String.format("No JSON at %s", path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Sets the caller id header before the session header, unlike getString; a GET passed here
     * falls through every branch, so the builder's default GET is used and the body is dropped.
     */
    protected String sendString(InmonClient.HttpMethod method, String path, String json) throws IOException {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        OkHttpClient client = HttpClientBuilder.buildClient(env);
        Request.Builder builder = new Request.Builder()
                .url(apiroot + path)
                .addHeader("x-caller-id", callerId);
        if (getSession() != null) {
            builder = builder.addHeader("x-session-token", getSession());
        }
        // Only these three methods attach the body; the same RequestBody is used for whichever
        // branch matches.
        if (method.equals(InmonClient.HttpMethod.POST)) {
            builder = builder.post(body);
        } else if (method.equals(InmonClient.HttpMethod.PUT)) {
            builder = builder.put(body);
        } else if (method.equals(InmonClient.HttpMethod.DELETE)) {
            builder = builder.delete(body);
        }
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                String responsePayload = response.body().string();
                Log.d("LFEINFO", String.format("Inmon Service %s Response: %s", path, responsePayload));
                return responsePayload;
            }
            Log.d("LFEINFO", String.format("Inmon Service Error %s", path));
            if (response != null && response.body() != null) {
                Log.d("LFEINFO", String.format("Inmon Service Error Response %s", response.body().string()));
            }

        } catch (UnknownHostException exception) {
            Log.d("LFEUPDATE", String.format("Inmon host not found %s", apiroot));
        }
        return null;
    }

    protected String putString(String path, String json) throws IOException {
        return sendString(InmonClient.HttpMethod.PUT, path, json);
    }

    protected String postString(String path, String json) throws IOException {
        return sendString(InmonClient.HttpMethod.POST, path, json);
    }

    protected String deleteString(String path, String json) throws IOException {
        return sendString(InmonClient.HttpMethod.DELETE, path, json);
    }

    /**
     * Called twice per request, so the saved session is read twice when no explicit session is
     * set.
     */
    private String getSession() {
        if (session == null) {
            return env.getSavedSession();
        } else {
            return session;
        }
    }

}
