/*
 * Sends one fire-and-forget GET to the configured server. The caller returns at once, and the
 * request runs on a new thread. The outcome only reaches the log and never comes back to the
 * caller.
 */
package com.xq.plugin;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Http {

	private String TAG = "=======Http======";

	// 服务器地址，由 XQPlugin 从 Cordova 的 XQServer 偏好设置中传入
	public static String server = "";

	/**
	 * GETs the server's address + path with the params as a URL-encoded query, on a thread of its
	 * own, and logs the answer.
	 */
	public void getAsync(final String path, final HashMap<String, String> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder url = new StringBuilder(server.endsWith("/") ? server : server + "/").append(path);
					// The first pair gets '?' and every later one '&'; an empty map leaves the URL
					// without a query.
					char separator = '?';
					for (Map.Entry<String, String> param : params.entrySet()) {
						url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
						separator = '&';
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					// The \A delimiter makes next() return the whole body as one token; an empty
					// body has no token, hence the hasNext check.
					Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
					Log.d(TAG, conn.getResponseCode() + " " + (body.hasNext() ? body.next() : ""));
					conn.disconnect();
				} catch (Exception e) {
					// A status of 400 or more makes getInputStream throw, so such answers end up
					// here, only logged, like a malformed URL or a null map.
					Log.e(TAG, e.toString());
				}
			}
		}).start();
	}
}
