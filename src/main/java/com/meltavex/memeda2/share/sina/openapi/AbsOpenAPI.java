package com.meltavex.memeda2.share.sina.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Base of the Weibo open API wrappers: sends a request with the user's access token through the
 * SDK's runner, which answers the listener asynchronously.
 */
public abstract class AbsOpenAPI {

	/** Root of Weibo's version 2 API. */
	protected static final String API_SERVER = "https://api.weibo.com/2";
	protected static final String HTTPMETHOD_POST = "POST";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	protected String mAppKey;
	protected Oauth2AccessToken mAccessToken;

	public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mAppKey = appKey;
		mAccessToken = accessToken;
	}

	/** Adds the access token to params and hands the request on. */
	protected void requestAsync(String url, WeiboParameters params, String httpMethod,
			RequestListener listener) {
		params.put(KEY_ACCESS_TOKEN, mAccessToken.getToken());
		AsyncWeiboRunner.requestAsync(url, params, httpMethod, listener);
	}
}
