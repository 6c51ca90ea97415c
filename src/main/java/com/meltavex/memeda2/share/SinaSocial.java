/*
 * Authorizes with Weibo through SSO and posts a status with an image URL through StatusesAPI. init
 * builds the AuthInfo and registers the share API, and it must run before authorize. share looks
 * for a token first in memory, then in SaveLocal storage, and only then runs authorize. A
 * successful authorize saves the token for later sessions. isAuthrizing is set while SSO is in
 * progress, so onActivityResult, which the host activity must call, forwards results to the
 * SsoHandler only then.
 */
package com.meltavex.memeda2.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.meltavex.memeda2.share.sina.openapi.StatusesAPI;
import com.meltavex.memeda2.utils.SaveLocal;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class SinaSocial implements SocialPlatform {

    //官方授权回调地址
    private static String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    private final String TAG = getClass().getName();

    /**
     * Permissions requested during authorization, joined into one comma-separated string.
     */
    private static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    private String mAppId;
    /**
     * Null until authorize succeeds or share loads a saved token.
     */
    private Oauth2AccessToken mToken;

    private IWeiboShareAPI mWeiboShareApi;
    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo;

    /**
     * True only between the start of SSO and any of its three callbacks.
     */
    public boolean isAuthrizing = false;

    private SinaSocial() {

    }

    public static SinaSocial getInstance() {
        return SinaHolder.platform;
    }

    @Override
    public void init(Activity activity, String appId, String apiKey, String secretkey) {
        mAppId = appId;
        // appId goes to AuthInfo and StatusesAPI, and apiKey goes to the share API. init must run
        // before authorize, which needs mAuthInfo.
        mAuthInfo = new AuthInfo(activity, appId, REDIRECT_URL, SCOPE);
        mWeiboShareApi = WeiboShareSDK.createWeiboAPI(activity, apiKey);
        mWeiboShareApi.registerApp();
    }

    @Override
    public void authorize(Activity activity, final RenrenSocialSDK.AuthListener listener) {
        Log.d(TAG, "authorize sina");
        // A new SsoHandler is created on each call and kept in a field so onActivityResult can
        // hand it the activity result.
        mSsoHandler = new SsoHandler(activity, mAuthInfo);
        isAuthrizing = true;
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                isAuthrizing = false;
                // The parsed token is saved before the listener runs, so a share in a later
                // session can reuse it.
                mToken = Oauth2AccessToken.parseAccessToken(values);
                SaveLocal.saveWeiboAccessToken(mToken);
                listener.onAuth(PlatformType.Sina, 0, mToken.getUid(), mToken.getToken());
            }

            @Override
            public void onWeiboException(WeiboException e) {
                isAuthrizing = false;
                // Both exception and cancel report -1 with an empty uid and token.
                listener.onAuth(PlatformType.Sina, -1, "", "");
            }

            @Override
            public void onCancel() {
                isAuthrizing = false;
                listener.onAuth(PlatformType.Sina, -1, "", "");

            }
        });
    }

    @Override
    public void share(final Activity activity, final ShareMessage message, final RenrenSocialSDK.ShareListener listener) {
        Log.d(TAG, "shareSina");
        // Token lookup order: the field, then the stored token, then a fresh authorize.
        if (mToken == null) {
            mToken = SaveLocal.getWeiboAccessToken();
            Log.d(TAG, String.format("text:%s", message.description));
            if (mToken == null) {
                // The share runs from the auth callback only on result 0; otherwise the caller
                // gets -1.
                authorize(activity, new RenrenSocialSDK.AuthListener() {
                    @Override
                    public void onAuth(int platform, int result, String uid, String token) {
                        Log.d(TAG, String.format("result:%d", result));
                        if (result == 0) {
                            shareAfterAuthorize(activity, message.description, message.imageUrl, listener);
                        } else {
                            listener.onShare(PlatformType.Sina, -1, "分享失败");
                        }
                    }
                });
            } else {
                shareAfterAuthorize(activity, message.description, message.imageUrl, listener);
            }
        } else {
            Log.d(TAG, "shareAfterAuthorize");
            shareAfterAuthorize(activity, message.description, message.imageUrl, listener);
        }
    }

    /**
     * mToken is set whenever this runs, either found by share or set in authorize's onComplete
     * before that callback fires.
     */
    void shareAfterAuthorize(final Activity activity, String text, String imageUrl, final RenrenSocialSDK.ShareListener listener) {
        StatusesAPI statusesApi = new StatusesAPI(activity, mAppId, mToken);
        statusesApi.uploadUrlText(text, imageUrl, "", null, null, new RequestListener() {
            @Override
            public void onComplete(String response) {
                // TextUtils.isEmpty also covers null, so a missing response is a failure with
                // empty text.
                if (!TextUtils.isEmpty(response)) {
                    // Success is recognized only by a response that starts with the created_at
                    // JSON field; any other answer is a failure, with the answer as its text.
                    if (response.startsWith("{\"created_at\"")) {
                        listener.onShare(PlatformType.Sina, 0, "");
                    } else {
                        listener.onShare(PlatformType.Sina, -1, response);
                    }
                } else {
                    listener.onShare(PlatformType.Sina, -1, "");
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Log.d(TAG, e.toString());
                listener.onShare(PlatformType.Sina, -1, e.getMessage());
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while no SSO is pending are ignored.
        if (mSsoHandler != null && isAuthrizing == true) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Same holder pattern: one instance, created on first getInstance.
     */
    private static class SinaHolder {
        public static final SinaSocial platform = new SinaSocial();
    }

}
