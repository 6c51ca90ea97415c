/*
 * Stand-in for the QQ open SDK's Tencent. A share opens QQ's share screen (an intent for package
 * com.tencent.mobileqq) for result, with request code 10103 (to QQ) or 10104 (to Qzone), and the
 * share parameters plus "appid" as extras. The host forwards that result to handleResultData,
 * which reads these extras of the result Intent:
 *   "result": "complete" (onComplete), "cancel" (onCancel) or "error" (onError);
 *   "response": JSON object text given to onComplete as a JSONObject (an empty one if absent);
 *   "error_message": the UiError given to onError.
 * No result Intent at all (the user backed out of QQ) is a cancel.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.action.SHARE_TO_QQ";
    private static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.action.SHARE_TO_QZONE";
    private static final int REQUEST_SHARE_TO_QQ = 10103;
    private static final int REQUEST_SHARE_TO_QZONE = 10104;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Opens QQ's share screen for a link share (params "targetUrl", "title", "summary", ...). */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startShare(activity, ACTION_SHARE_TO_QQ, REQUEST_SHARE_TO_QQ, params, listener);
    }

    /** Opens QQ's Qzone share screen for a link share. */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        startShare(activity, ACTION_SHARE_TO_QZONE, REQUEST_SHARE_TO_QZONE, params, listener);
    }

    private void startShare(Activity activity, String action, int requestCode, Bundle params,
                            IUiListener listener) {
        Intent intent = new Intent(action);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("appid", mAppId);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError("no app takes the share"));
            }
        }
    }

    /** Turns the share screen's result Intent (see the class comment) into a listener call. */
    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) {
            return;
        }
        String result = data == null ? "cancel" : data.getStringExtra("result");
        if ("cancel".equals(result)) {
            listener.onCancel();
        } else if ("error".equals(result)) {
            listener.onError(new UiError(data.getStringExtra("error_message")));
        } else if ("complete".equals(result)) {
            String response = data.getStringExtra("response");
            try {
                listener.onComplete(response == null ? new JSONObject() : new JSONObject(response));
            } catch (JSONException e) {
                listener.onError(new UiError("response is not a JSON object"));
            }
        } else {
            listener.onError(new UiError("no share result"));
        }
    }
}
