/*
 * Revokes the Weibo OAuth2 authorization for the token given to the constructor: logout sends an
 * asynchronous POST carrying the app key through the base class, and the listener gets the
 * outcome.
 */
package com.meltavex.memeda2.share.sina.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI extends AbsOpenAPI {
	
	private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";

	public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		super(context, appKey, accessToken);
	}

	public void logout(RequestListener listener) {
		WeiboParameters params = new WeiboParameters(mAppKey);
        requestAsync(REVOKE_OAUTH_URL, params, HTTPMETHOD_POST, listener);
	}
	
}
