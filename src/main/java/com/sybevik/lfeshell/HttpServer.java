/*
 * Serves files from a document root over HTTP on the loopback address, port 55375, using
 * NanoHTTPD, and starts listening in the constructor. Every request must carry a Basic
 * Authorization header matching a random user and password made for this instance. The app
 * attaches it to its own connections through addAuthorization, or hands the user and password out
 * through getUser and getPassword. Paths outside the root or missing files end in a redirect or a
 * 404.
 */
package com.sybevik.lfeshell;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Map;

public class HttpServer extends NanoHTTPD implements HttpServerAuthSource {

    private String root;
    private SecureRandom random = new SecureRandom();
    private String user;
    private String password;
    private String authToken;
    private static final int PORT = 55375;


    public HttpServer(String docRoot, Context context) throws IOException {
        super("127.0.0.1", PORT);
        root = docRoot;
        // The token has to exist before start so the very first request can be checked.
        setToken();

        this.start();
    }

    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {

        FileInputStream fis = null;
        String localFile = null;
        String mime = "";
        // Only the web views that answer the challenge with this server's credentials are served.
        try {
            // A missing header gives null, which never equals authToken, so the client gets 401
            // with a Basic challenge.
            validateToken(headers.get("authorization"));
        } catch (IllegalAccessException e) {
            Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "", "UNAUTHORIZED");
            response.addHeader("WWW-Authenticate", "Basic realm=\"lfe\"");
            return response;
        }
        try {
            // The request uri is appended to root as given; the containment check below stops ".."
            // segments from leaving it.
            localFile = root + uri;
            // Canonical paths resolve "..", so "/../x" resolves outside root and is answered like
            // a missing file.
            if (!isInsideRoot(new File(localFile))) {
                throw new FileNotFoundException(localFile);
            }
            fis = new FileInputStream(localFile);

        } catch (FileNotFoundException e) {
            // Missing files under /dj/lib, or /dj/ itself, redirect to /dj/index.html.
            if (uri.startsWith("/dj/lib") || uri.equals("/dj/")){
                uri = "/dj/index.html";
                Log.d("LFEHTTP", "rewrite to /dj/index.html");
                Response response = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
                response.addHeader("Location", uri.toString());
                return response;
            } else if (!uri.contains("/data/icons") || uri.startsWith("/dj/data/icons")) {
                Log.d("LFEHTTP", "404 " + uri);
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "", "NOT FOUND");
            } else {
                Response response = newFixedLengthResponse(Response.Status.REDIRECT, "", "");
                response.addHeader("Location", uri.toString().replaceAll(".*/data/icons", "/dj/data/icons"));
                return response;
            }
        }

        if (headers.containsKey("accept")) {
            mime = headers.get("accept").split(",")[0];
            if (uri.endsWith(".svg")) {
                mime = "image/svg+xml";
            } else if (mime.equals("*/*")) {
                mime = "";
            }
        }
        return newChunkedResponse(Response.Status.OK, mime, fis);
    }

    private boolean isInsideRoot(File file) {
        try {
            String base = new File(root).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator stops a sibling such as "/a/www2" from passing as inside root
            // "/a/www".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void setToken() {
        // 128 random bits written in base 32, at most 26 characters; the password below is made
        // the same way.
        user = new BigInteger(16*8, random).toString(32);
        password = new BigInteger(16*8, random).toString(32);
        // Base64.DEFAULT ends the output with a line break; trim removes it so the stored header
        // can match exactly.
        authToken = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.DEFAULT).trim();
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    private void validateToken(String token) throws IllegalAccessException {
        // An exact string comparison, including the "Basic " prefix and its case.
        if (!authToken.equals(token)) {
            throw new IllegalAccessException("Invalid token");
        }
    }

    /**
     * Lets the app's own request to this server through; other hosts never get the credentials.
     */
    public void addAuthorization(URLConnection connection) {
        URL url = connection.getURL();
        if ("127.0.0.1".equals(url.getHost()) && url.getPort() == getListeningPort()) {
            connection.setRequestProperty("Authorization", authToken);
        }
    }

    public static int getPORT() {
        return PORT;
    }
}
