package com.meltavex.memeda2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP GETs through HttpURLConnection, so the JVM's proxy settings apply.
 */
public class HttpManager {
	private static final String TAG = "HttpManager";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 20000;

	/**
	 * GETs url with params appended as key=value pairs joined by '&amp;'. Values are not encoded
	 * here: callers encode what needs it.
	 *
	 * @param params query parameters, or null to fetch url as it is
	 * @return the body as UTF-8 text, or null on any failure or a status other than 200
	 */
	public static String get(String url, HashMap<String, Object> params) {
		HttpURLConnection conn = null;
		try {
			conn = open(buildUrl(url, params));
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "GET " + url + " answered " + conn.getResponseCode());
				return null;
			}
			byte[] body = Methods.toByteArray(conn.getInputStream());
			return body == null ? null : new String(body, "UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "GET " + url + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * @return the decoded image at url, or null on any failure, a status other than 200 or data
	 *         that is not an image
	 */
	public static Bitmap downLoadImage(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "image " + url + " answered " + conn.getResponseCode());
				return null;
			}
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			Log.w(TAG, "image " + url + " failed", e);
			return null;
		} finally {
			Methods.closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static String buildUrl(String url, HashMap<String, Object> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			sb.append(separator).append(entry.getKey()).append('=')
					.append(String.valueOf(entry.getValue()));
			separator = '&';
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("GET");
		conn.setUseCaches(false);
		return conn;
	}
}
