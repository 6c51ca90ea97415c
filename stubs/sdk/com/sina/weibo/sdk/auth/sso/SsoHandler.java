/*
 * Stand-in for the Weibo SDK's SsoHandler. authorize opens Weibo's authorisation screen (an
 * intent with action "com.sina.weibo.sdk.action.AUTHORIZE" and extras "appKey", "redirectUri",
 * "scope", "packageName") for result with request code 32100. The host forwards the result to
 * authorizeCallBack: RESULT_CANCELED gives onCancel; RESULT_OK with an "error" extra (and
 * "error_description") gives onWeiboException; RESULT_OK with an "access_token" extra gives
 * onComplete with the result's extras ("uid", "access_token", "refresh_token", "expires_in").
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    private static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";
    private static final int REQUEST_CODE_SSO_AUTH = 32100;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    /** Opens the authorisation screen; the outcome reaches listener through authorizeCallBack. */
    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        if (mAuthInfo == null || TextUtils.isEmpty(mAuthInfo.getAppKey())) {
            fail("no app key to authorise");
            return;
        }
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra("appKey", mAuthInfo.getAppKey());
        intent.putExtra("redirectUri", mAuthInfo.getRedirectUrl());
        intent.putExtra("scope", mAuthInfo.getScope());
        intent.putExtra("packageName", mAuthInfo.getPackageName());
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
        } catch (ActivityNotFoundException e) {
            fail("no app to authorise with");
        }
    }

    /** Turns the authorisation screen's result into one call of the listener. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        WeiboAuthListener listener = finish();
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data == null) {
            listener.onWeiboException(new WeiboException("no authorisation result"));
        } else if (!TextUtils.isEmpty(data.getStringExtra("error"))) {
            String description = data.getStringExtra("error_description");
            listener.onWeiboException(new WeiboException(data.getStringExtra("error")
                    + (description == null ? "" : ": " + description)));
        } else if (TextUtils.isEmpty(data.getStringExtra("access_token"))) {
            listener.onWeiboException(new WeiboException("no access_token in the result"));
        } else {
            listener.onComplete(data.getExtras());
        }
    }

    private void fail(String message) {
        WeiboAuthListener listener = finish();
        if (listener != null) {
            listener.onWeiboException(new WeiboException(message));
        }
    }

    /** Clears the pending listener (one outcome per authorize) and returns it. */
    private WeiboAuthListener finish() {
        WeiboAuthListener listener = mListener;
        mListener = null;
        return listener;
    }
}
