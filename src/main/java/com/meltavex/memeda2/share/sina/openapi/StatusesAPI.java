package com.meltavex.memeda2.share.sina.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo statuses API: posts statuses for the token's user.
 */
public class StatusesAPI extends AbsOpenAPI {

	private static final String SERVER_URL_PRIX = API_SERVER + "/statuses";

	public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		super(context, appKey, accessToken);
	}

	/**
	 * Posts a status with a picture given by its url (or an uploaded picture's id), optionally
	 * placed at lat/lon. Empty values are left out; the listener gets the new status as JSON.
	 */
	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon,
			RequestListener listener) {
		WeiboParameters params = new WeiboParameters(mAppKey);
		putIfNotEmpty(params, "status", status);
		putIfNotEmpty(params, "url", imageUrl);
		putIfNotEmpty(params, "pic_id", picId);
		putIfNotEmpty(params, "lat", lat);
		putIfNotEmpty(params, "long", lon);
		requestAsync(SERVER_URL_PRIX + "/upload_url_text.json", params, HTTPMETHOD_POST, listener);
	}

	private static void putIfNotEmpty(WeiboParameters params, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			params.put(key, value);
		}
	}
}
