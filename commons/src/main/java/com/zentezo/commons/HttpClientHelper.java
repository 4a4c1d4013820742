/*
 * Performs one HTTP GET per call through a shared instance that keeps no state, and returns the
 * body as UTF-8 text; any status outside 200 to 299 becomes an IOException.
 */
package com.zentezo.commons;

import com.zentezo.commons.util.CloseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET over the JDK's HttpURLConnection.
 */
public class HttpClientHelper {
	private static final HttpClientHelper instance = new HttpClientHelper();

	public static HttpClientHelper getInstance() {
		return instance;
	}

	/**
	 * The body as UTF-8 text. A status other than 2xx throws an IOException.
	 */
	public String get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = null;
		try {
			// getResponseCode sends the request, so checking it before opening the body turns a
			// 404, for example, into the message "GET <url> answered 404".
			int status = con.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("GET " + url + " answered " + status);
			}
			in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// in is still null when the status check throws; closeSilently skips null, and
			// disconnect runs on both the success and the failure path.
			CloseUtil.closeSilently(in);
			con.disconnect();
		}
	}
}
