/*
 * Stand-in for the content server and the web-services API, which cannot be reached here: one
 * small HTTPS server on localhost. Content is served from <stubs.dir>/data/server/content, the API
 * under /api/ answers from data/server/accounts.json and the requests, and /endpoints.json
 * points every endpoint at this server. Its certificate is the build's throwaway keystore
 * (System property "standin.keystore"), which the test JVMs trust.
 */
package com.sybevik.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conscrypt.Conscrypt;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class StandInServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] CLOUDFRONT = {"CloudFront-Key-Pair-Id", "CloudFront-Policy", "CloudFront-Signature"};
    private static final Pattern INSTALL = Pattern.compile("package/dj/([^/]+)/device/([^/]+)");
    private static final Pattern UNINSTALL = Pattern.compile("package/([^/]+)/dj/device/([^/]+)");
    private static final Map<String, String> ENDPOINTS = new LinkedHashMap<>();
    static {
        ENDPOINTS.put("LALanding", "academy/landing/index.html");
        ENDPOINTS.put("WebServices", "api/");
        ENDPOINTS.put("SybeVikAcademy", "lfe/index.html");
        ENDPOINTS.put("MustUpdate", "lfe/mustupdate.html");
    }

    private final File content;
    private final JsonArray accounts;
    private final Http http = new Http();
    private final Map<String, String> minimums = new ConcurrentHashMap<>();
    private final Map<String, String> replaced = new ConcurrentHashMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> installs = ConcurrentHashMap.newKeySet();

    private StandInServer(File root) throws IOException {
        content = new File(root, "content").getCanonicalFile();
        try (Reader in = new FileReader(new File(root, "accounts.json"), StandardCharsets.UTF_8)) {
            accounts = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("accounts");
        }
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StandInServer start() {
        String dir = System.getProperty("stubs.dir", "stubs");
        try {
            StandInServer server = new StandInServer(new File(dir, "data/server"));
            server.http.makeSecure(sslFactory(), new String[]{"TLSv1.2", "TLSv1.3"});
            server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            return server;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static SSLServerSocketFactory sslFactory() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        // Conscrypt serves, not the JDK's TLS: with Conscrypt as the first provider (Robolectric,
        // the app) the JDK's server asks it for X25519 keys it cannot make and the handshake fails.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context.getServerSocketFactory();
    }

    public String baseUrl() {
        return String.format("https://localhost:%d/", http.getListeningPort());
    }

    /** The URL of a named endpoint ("LALanding", "WebServices", "SybeVikAcademy", "MustUpdate"), else null. */
    public String url(String endpointName) {
        String path = ENDPOINTS.get(endpointName);
        return path == null ? null : baseUrl() + path;
    }

    /** The JSON bodies posted to /api/events, oldest first. */
    public List<String> events() {
        return new ArrayList<>(events);
    }

    /** Recorded companion-app installs, each "packageId@serial". */
    public Set<String> installs() {
        return new TreeSet<>(installs);
    }

    /** Overrides a channel's minimum app version in lfe/deploy.json; null restores the file's value. */
    public void setMinimumVersion(String channelKey, String version) {
        if (version == null) {
            minimums.remove(channelKey);
        } else {
            minimums.put(channelKey, version);
        }
    }

    /** Serves body at a content path (e.g. "/lfe/KIDUI/content.2.5.0.json") in place of its file. */
    public void replaceContent(String uri, String body) {
        replaced.put(uri, body);
    }

    public void stop() {
        http.stop();
    }

    private class Http extends NanoHTTPD {
        Http() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            try {
                if (uri.equals("/endpoints.json")) {
                    return json(Status.OK, endpoints());
                } else if (uri.startsWith("/api/")) {
                    return api(session, uri.substring("/api/".length()));
                }
                return file(uri);
            } catch (IOException | RuntimeException e) {
                return error(Status.INTERNAL_ERROR, e.toString());
            }
        }
    }

    private JsonObject endpoints() {
        JsonObject urls = new JsonObject();
        for (String name : ENDPOINTS.keySet()) {
            urls.addProperty(name, url(name));
        }
        JsonObject doc = new JsonObject();
        doc.add("prod", urls);
        return doc;
    }

    private NanoHTTPD.Response file(String uri) throws IOException {
        if (replaced.containsKey(uri)) {
            return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", replaced.get(uri));
        }
        File f = new File(content, uri).getCanonicalFile();
        if (!f.getPath().startsWith(content.getPath() + File.separator) || !f.isFile()) {
            return error(Status.NOT_FOUND, "no such file " + uri);
        }
        if (uri.equals("/lfe/deploy.json")) {
            JsonObject deploy;
            try (Reader in = new FileReader(f, StandardCharsets.UTF_8)) {
                deploy = JsonParser.parseReader(in).getAsJsonObject();
            }
            minimums.forEach(deploy::addProperty);
            return json(Status.OK, deploy);
        }
        String mime = uri.endsWith(".json") ? "application/json" : NanoHTTPD.getMimeTypeForFile(uri);
        return NanoHTTPD.newFixedLengthResponse(Status.OK, mime, new FileInputStream(f), f.length());
    }

    private NanoHTTPD.Response api(NanoHTTPD.IHTTPSession session, String path) throws IOException {
        NanoHTTPD.Method method = session.getMethod();
        String body = body(session);
        if (method == NanoHTTPD.Method.GET && path.equals("setup")) {
            JsonObject data = new JsonObject();
            data.addProperty("status", "up");
            data.addProperty("webServices", url("WebServices"));
            return data(data);
        } else if (method == NanoHTTPD.Method.POST && path.equals("events")) {
            // Uncaught exceptions are reported without a session, so events need none.
            try {
                JsonParser.parseString(body).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException e) {
                return error(Status.BAD_REQUEST, "event is not a JSON object");
            }
            events.add(body);
            JsonObject data = new JsonObject();
            data.addProperty("received", true);
            return data(data);
        }

        JsonObject account = account(session.getHeaders().get("x-session-token"));
        if (account == null) {
            return error(Status.UNAUTHORIZED, "unknown or missing session token");
        }
        Matcher install = INSTALL.matcher(path);
        Matcher uninstall = UNINSTALL.matcher(path);
        if (method == NanoHTTPD.Method.GET && path.equals("children")) {
            return data(account.get("children"));
        } else if (method == NanoHTTPD.Method.GET && path.equals("children/favorites")) {
            return data(account.get("favorites"));
        } else if (method == NanoHTTPD.Method.GET && path.equals("sso/subscribed")) {
            List<String> keep = session.getParameters().get("keep");
            return subscribed(account, keep != null && keep.contains("true"));
        } else if (method == NanoHTTPD.Method.PUT && install.matches()) {
            installs.add(install.group(1) + "@" + install.group(2));
            return data(installState(install.group(1), install.group(2)));
        } else if (method == NanoHTTPD.Method.DELETE && uninstall.matches()) {
            installs.remove(uninstall.group(1) + "@" + uninstall.group(2));
            return data(installState(uninstall.group(1), uninstall.group(2)));
        }
        return error(Status.NOT_FOUND, String.format("no endpoint %s %s", method, path));
    }

    /** A subscribed account gets its token back and, with keep=true, its CloudFront cookies. */
    private NanoHTTPD.Response subscribed(JsonObject account, boolean keep) {
        JsonObject data = new JsonObject();
        if (!account.get("subscribed").getAsBoolean()) {
            return data(data);
        }
        data.addProperty("token", account.get("token").getAsString());
        NanoHTTPD.Response response = data(data);
        if (keep) {
            JsonObject cookies = account.getAsJsonObject("cloudfront");
            List<String> headers = new ArrayList<>();
            for (String name : CLOUDFRONT) {
                headers.add(String.format("%s=%s; Domain=localhost; Path=/", name, cookies.get(name).getAsString()));
            }
            response.addHeader("Set-Cookie", String.join("\n", headers));
        }
        return response;
    }

    private JsonObject installState(String packageId, String serial) {
        JsonObject data = new JsonObject();
        data.addProperty("packageId", packageId);
        data.addProperty("serial", serial);
        data.addProperty("installed", installs.contains(packageId + "@" + serial));
        return data;
    }

    private JsonObject account(String token) {
        for (JsonElement account : accounts) {
            if (account.getAsJsonObject().get("token").getAsString().equals(token)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    /** Reads the whole request body (Content-Length bytes), so a kept-alive connection stays in step. */
    private static String body(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] bytes = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static NanoHTTPD.Response data(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return json(Status.OK, reply);
    }

    private static NanoHTTPD.Response error(Status status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status.getRequestStatus());
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return json(status, reply);
    }

    private static NanoHTTPD.Response json(Status status, JsonObject json) {
        return new JsonResponse(status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** NanoHTTPD keeps one value per header: a value holding lines is sent as one header per line (Set-Cookie). */
    private static class JsonResponse extends NanoHTTPD.Response {
        JsonResponse(Status status, byte[] body) {
            super(status, "application/json; charset=utf-8", new ByteArrayInputStream(body), body.length);
        }

        @Override
        protected void printHeader(PrintWriter pw, String key, String value) {
            for (String line : value.split("\n")) {
                super.printHeader(pw, key, line);
            }
        }
    }
}
