/*
 * Reads the system default proxy for the active network and returns it either as an Apache
 * HttpHost or as a java.net.Proxy of type HTTP. Both methods use the same lookup: Wi-Fi or no
 * active network gives null, and so does a non-Wi-Fi network with no default proxy host.
 */
package com.meltavex.sdk.talk.messagecenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.net.InetSocketAddress;

import org.apache.http.HttpHost;

public final class HttpProxy {

	public static HttpHost getProxyHttpHost(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String host = null;
		int port = 0;
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
			// A null default host, meaning no proxy is set, leads to the null result below, and
			// the port is then ignored.
			host = Proxy.getDefaultHost();
			port = Proxy.getDefaultPort();
		}
		if (host != null) {
			return new HttpHost(host, port);
		} else {
			return null;
		}
	}
	
	public static java.net.Proxy getProxyNetProxy(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String host = null;
		int port = 0;
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// The network checked is the one the system reports as active, not the mobile NetworkInfo
		// that ConnectionManager looked at.
		if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
			host = Proxy.getDefaultHost();
			port = Proxy.getDefaultPort();
		}
		if (host != null) {
			return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
		} else {
			return null;
		}
	}
}
