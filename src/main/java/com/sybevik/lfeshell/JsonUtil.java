/*
 * Loads text or JSON from one of three sources chosen by path prefix: HTTPS URLs, files under
 * /data, or app assets. loadJSONFromPath builds on loadStringFromPath, which builds on
 * getFileStream. Load and parse failures are logged and turned into null rather than thrown.
 */
package com.sybevik.lfeshell;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private final AppEnv _env;

	public JsonUtil(AppEnv env) {
		_env = env;
	}
	
	public InputStream getFileStream(String inputFile) throws IOException{
		
		if (inputFile.startsWith("http")) {
			return openFile(inputFile);
		} else if (inputFile.startsWith("/data")) {
			// Paths under /data are read from the filesystem
			return new FileInputStream(new File(inputFile));
		} else {
			// Any other path, such as "config/app.json", is opened as an app asset.
			return _env.openAsset(inputFile);
		}
	}

	public String loadStringFromPath(String inputFile) {
		// try-with-resources closes the stream even when a read fails partway.
		try (InputStream jsonStream = getFileStream(inputFile)) {

			OutputStream out = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			int byteRead = -1;
			while ((byteRead = jsonStream.read(byteBuffer)) != -1) {
				out.write(byteBuffer, 0, byteRead);
			}
			// The bytes are decoded with the platform's default charset.
			String json = out.toString();
			return json;
		} catch (UnknownHostException ex) {
			Log.d("LFEUPDATE", String.format("Failed to find host for %s", inputFile));
		} catch (IOException ex) {
			Log.d("LFEUPDATE", String.format("Failed to Load %s", inputFile));
		}
		// Null means an unknown host or another I/O error; other exceptions still propagate.
		return null;
	}

	public JSONObject loadJSONFromPath(String inputFile){
		String strData = loadStringFromPath(inputFile);
		// A failed load and a failed parse both return null, so callers cannot tell them apart.
		if (strData == null) return null;
		
		try {
			return new JSONObject(strData);
		} catch (JSONException ex) {
			Log.d("LFEUPDATE", String.format("Failed to parse %s", inputFile));
		}
		return null;
	}
	
	public InputStream openFile(String inputFile) throws IOException {
		InputStream jsonStream;

		if (inputFile.startsWith("http")) {
			URL url = new URL(inputFile);

			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			// A 5 s read and 10 s connect timeout make a stalled server fail with an IOException,
			// which loadStringFromPath logs as a load failure.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(10000);
			conn.setSSLSocketFactory(_env.getSocketFactory());

			// Cookies the environment holds for this URL are sent with the request.
			String cookieString = _env.getCookie(url.toString());
			conn.setRequestProperty("Cookie", cookieString);
			
			// The extra token header is sent only when the environment has one.
			if (_env.getAkamaiToken() != null) {
				conn.setRequestProperty("__lf_akamai_token__",
						_env.getAkamaiToken());
			}
			// An HTTP error status makes getInputStream throw an IOException.
			jsonStream = conn.getInputStream();
			// wrap in buffer
			jsonStream = new BufferedInputStream(jsonStream, 5 * 1024);

		} else {
			// Load JSON from asset file
			jsonStream = _env.openAsset(inputFile);
		}

		return jsonStream;
	}

}
