/*
 * Connects the app to Renren through RennClient, for login and for sharing. init stores the keys
 * and configures the shared client with a scope and token type; it must run before authorize or
 * share, which both use mClient. share chooses its path by whether the package it checks is
 * installed. If it is, share launches that app with a bundle of link fields and a thumbnail. If
 * not, share posts the description as a status, logging in first when no valid authorization
 * exists. Login results reach the caller through AuthListener, and status posts report 0 or -1
 * through ShareListener.
 */
package com.meltavex.memeda2.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.PutStatusParam;
import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.utils.Methods;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class RenrenSocial implements SocialPlatform {

    /**
     * Null before init, so authorize and share need init to have run.
     */
    private RennClient mClient;

    private final String TAG = getClass().getName();

    /**
     * Kept from init; mAppId is also sent in the app-launch share bundle.
     */
    private String mAppId;
    private String mApiKey;
    private String mSecretKey;

    private RenrenSocial() {

    }

    public static RenrenSocial getInstance() {
        return RenrenHolder.platform;
    }

    @Override
    public void init(Activity activity, String appId, String apiKey, String secretKey) {
        mAppId = appId;
        mApiKey = apiKey;
        mSecretKey = secretKey;

        // The client is obtained with the application object rather than the passed activity.
        mClient = RennClient.getInstance(Memeda2Application.mApplication);
        mClient.init(mAppId, mApiKey, mSecretKey);
        // Permissions requested at login, as one space-separated string.
        mClient.setScope("read_user_blog read_user_photo read_user_status read_user_album read_user_comment read_user_share publish_blog publish_share send_notification photo_upload status_update create_album publish_comment publish_feed");
        mClient.setTokenType("bearer");
    }

    @Override
    public void authorize(Activity activity, final RenrenSocialSDK.AuthListener listener) {
        Log.d(TAG, "authorize renren");
        // The listener is installed before login starts so the result has somewhere to go; each
        // authorize call installs its own.
        mClient.setLoginListener(new RennClient.LoginListener() {
            @Override
            public void onLoginSuccess() {
                String token = mClient.getAccessToken().accessToken;
                long uid = mClient.getUid();
                // A null listener only logs; the login itself still completes.
                if (listener == null){
                    Log.d(TAG,"unity listener is null");
                }else {
                    Log.d(TAG,"unity listener is good");
                    listener.onAuth(PlatformType.Renren,0,String.valueOf(uid),token);
                }
            }

            @Override
            public void onLoginCanceled() {
                if (listener != null) {
                    // Cancellation reports -1 with an empty uid and token, the code AuthListener
                    // documents for error.
                    listener.onAuth(PlatformType.Renren,-1,"","");
                }
            }
        });
        // An existing session is logged out first, so every authorize call goes through a fresh
        // login.
        if (mClient.isLogin()){
            mClient.logout();
        }
        mClient.login(activity);
    }

    @Override
    public void share(final Activity activity, final ShareMessage message, final RenrenSocialSDK.ShareListener listener) {
        Log.d(TAG, "share renren");
        boolean isRenrenInstalled = Methods.isAppInstalled("com.meltavex.mobile.android");
        if (isRenrenInstalled) {
            // With the app present, the share goes out as an intent action carrying an args
            // bundle; the listener is not called on this branch.
            final String SHARE_ACTION = "third_app_share_to_news_feed";
            Intent intent = new Intent(SHARE_ACTION);
            Bundle bundle = new Bundle();

            /**
             * CONST VALUE
             */
            bundle.putString("sendType", "TO_RENREN");
            bundle.putString("sdkVersion", "1.0");
            bundle.putString("appId", mAppId);
            bundle.putString("messageType", "3");
            /**
             * CONST VALUE
             */

            bundle.putString("title", message.title);
            bundle.putString("des", message.description);
            bundle.putString("url", message.linkUrl);

            // The thumbnail comes from the bundled icon.png asset; if it can't be opened or
            // decoded, thumbData is left out and the share still proceeds.
            Bitmap thumb = null;
            try {
                InputStream is = activity.getAssets().open("icon.png");
                thumb = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (thumb != null) {
                byte[] thumbData = Methods.bmpToByteArray(thumb, true);
                bundle.putByteArray("thumbData", thumbData);
            }

            bundle.putString("appname", "么么答2");
            // A fresh random key per share keeps each request distinct.
            bundle.putString("messageKey", UUID.randomUUID().toString());
            intent.putExtra("args", bundle);
            // MULTIPLE_TASK combined with NEW_TASK starts the target in a new task each time, and
            // NEW_TASK also allows the start from outside an existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Launch failures, such as no activity handling the action, are only printed.
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without the app, the description becomes the status text, and the title and link are
            // not sent.
            if (mClient.isAuthorizeValid()) {
                shareAfterAuthorize(message.description, message.imageUrl, listener);
            } else {
                authorize(activity, new RenrenSocialSDK.AuthListener() {
                    @Override
                    public void onAuth(int platform, int result, String uid, String token) {
                        if (result == 0) {
                            shareAfterAuthorize(message.description, message.imageUrl, listener);
                        } else {
                            // Any non-zero auth result becomes a share failure with code -1.
                            listener.onShare(PlatformType.Renren, -1, "授权失败");
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts text as a status using the client's current token. The SDK call is asynchronous, so
     * success or failure arrives later on the callback; a RennException thrown while sending
     * reports -1 at once.
     */
    void shareAfterAuthorize(String text, String imageUrl, final RenrenSocialSDK.ShareListener listener) {
        PutStatusParam param = new PutStatusParam();
        param.setContent(text);
        try {
            mClient.getRennService().sendAsynRequest(param, new RennExecutor.CallBack() {
                @Override
                public void onSuccess(RennResponse rennResponse) {
                    listener.onShare(PlatformType.Renren, 0, "");
                }

                @Override
                public void onFailed(String errorCode, String errorMsg) {
                    listener.onShare(PlatformType.Renren, -1, errorMsg);
                }
            });
        } catch (RennException e) {
            listener.onShare(PlatformType.Renren, -1, "RennException");
        }
    }

    /**
     * Same holder pattern: one instance, created on first getInstance.
     */
    private static class RenrenHolder {
        private static final RenrenSocial platform = new RenrenSocial();
    }

}
