/*
 * Stand-in for the Weibo SDK's request runner. There is no Weibo server: each request is answered
 * from the request itself, on a background thread:
 *   .../2/statuses/upload_url_text.json with a "status": a status object {"created_at": ..., "id": ..., "idstr": ..., "text": <status>, "source": <app
 *   key>, "original_pic": <url, when given>};
 *   .../oauth2/revokeoauth2: {"result":"true"};
 *   a missing access_token, a missing status or an unknown url: onWeiboException.
 */
package com.sina.weibo.sdk.net;

import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncWeiboRunner {

    private static final String API_HOST = "https://api.weibo.com/";
    private static final AtomicLong sNextStatusId = new AtomicLong(System.currentTimeMillis());

    /** Answers the request on a new thread; the listener is called there. */
    public static void requestAsync(final String url, final WeiboParameters params,
                                    final String httpMethod, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = answer(url, params);
                } catch (WeiboException e) {
                    if (listener != null) {
                        listener.onWeiboException(e);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onComplete(response);
                }
            }
        }, "AsyncWeiboRunner").start();
    }

    private static String answer(String url, WeiboParameters params) {
        if (params == null || TextUtils.isEmpty(params.get("access_token"))) {
            throw new WeiboException("access_token is missing");
        }
        String api = url != null && url.startsWith(API_HOST) ? url.substring(API_HOST.length()) : "";
        if (api.equals("oauth2/revokeoauth2")) {
            return "{\"result\":\"true\"}";
        }
        if (api.equals("2/statuses/upload_url_text.json")) {
            String text = params.get("status");
            if (TextUtils.isEmpty(text)) {
                throw new WeiboException("status is missing");
            }
            long id = sNextStatusId.incrementAndGet();
            String createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
                    .format(new Date());
            StringBuilder status = new StringBuilder();
            status.append("{\"created_at\":").append(JSONObject.quote(createdAt))
                    .append(",\"id\":").append(id)
                    .append(",\"idstr\":\"").append(id).append('"')
                    .append(",\"text\":").append(JSONObject.quote(text))
                    .append(",\"source\":").append(JSONObject.quote(params.getAppKey()));
            if (!TextUtils.isEmpty(params.get("url"))) {
                status.append(",\"original_pic\":").append(JSONObject.quote(params.get("url")));
            }
            return status.append('}').toString();
        }
        throw new WeiboException("unknown API: " + url);
    }
}
