/*
 * Shares a ShareMessage to QQ or Qzone through the Tencent SDK, using one lazily created instance.
 * init must create the Tencent object first. share then checks that the QQ app is installed,
 * stores the message and listener, sets isSharing, and builds a request bundle for one of the two
 * targets. The host activity must forward onActivityResult here so the SDK can deliver the outcome
 * to mQQListener. That listener clears isSharing and reports 0, -1 or -2 to the stored listener,
 * using the stored message's platform. Only one pending share is tracked, because a later share
 * overwrites the stored message and listener.
 */
package com.meltavex.memeda2.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.meltavex.memeda2.utils.Methods;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQSocial implements SocialPlatform {

    private final String TAG = getClass().getName();

    /**
     * Null until init runs; while it is null, share only logs and returns.
     */
    private Tencent mTencent;

    /**
     * True from the moment a share is sent until mQQListener receives any callback;
     * onActivityResult ignores every result while it is false.
     */
    private boolean isSharing;

    /**
     * mListener and mMessage are kept in fields because the single shared IUiListener has no
     * per-call state and reads them when the SDK calls back.
     */
    private RenrenSocialSDK.ShareListener mListener;

    private ShareMessage mMessage;

    /**
     * Private so the holder's instance is the only one, reached through getInstance.
     */
    private QQSocial() {

    }

    public static QQSocial getInstance() {
        return QQSocialHolder.platform;
    }

    @Override
    public void init(Activity activity, String appId, String apiKey, String secretkey) {
        // Only appId reaches the SDK; apiKey and secretkey are not used for QQ.
        mTencent = Tencent.createInstance(appId, activity);
    }

    /**
     * Does nothing here and never calls the listener.
     */
    @Override
    public void authorize(Activity activity, RenrenSocialSDK.AuthListener listener) {

    }

    @Override
    public void share(Activity activity, ShareMessage message, RenrenSocialSDK.ShareListener listener) {
        if (mTencent == null) {
            // 提示先初始化QQ
            Log.d(TAG, "先初始化QQ");
        } else {
            // Without the QQ package a toast is shown, and the listener is not called and no state
            // is stored.
            if (!Methods.isAppInstalled("com.tencent.mobileqq")) {
                Toast.makeText(activity, "要想装逼，先装QQ", Toast.LENGTH_SHORT).show();
            } else {
                mMessage = message;
                mListener = listener;
                isSharing = true;
                // Any platform other than QQ, including QQ_ZONE, takes the Qzone branch.
                if (message.platform == PlatformType.QQ) {
                    Bundle params = new Bundle();
                    params.putString("targetUrl", message.linkUrl);
                    params.putString("title", message.title);
                    params.putString("summary", message.description);
                    params.putString("imageUrl", message.imageUrl);
                    params.putInt("req_type", 1);
                    params.putString("appName", "么么答2");
                    mTencent.shareToQQ(activity, params, mQQListener);
                } else {
                    Bundle params = new Bundle();
                    params.putInt("req_type", 1);
                    params.putString("title", message.title);
                    params.putString("summary", message.description);
                    params.putString("targetUrl", message.linkUrl);

                    // Qzone takes images as a string list under imageUrl, so the single URL is
                    // wrapped; a null imageUrl still adds one null entry.
                    ArrayList<String> imageUrls = new ArrayList<String>(1);
                    imageUrls.add(message.imageUrl);
                    params.putStringArrayList("imageUrl", imageUrls);

                    mTencent.shareToQzone(activity, params, mQQListener);
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isSharing) {
            // 10104: Qzone share request, 10103: QQ share request. Every result goes to the SDK,
            // a cancelled one too.
            if (requestCode == 10104 || requestCode == 10103) {
                Tencent.handleResultData(data, mQQListener);
            }
        }
    }

    /**
     * One listener serves every share call; it reads mMessage and mListener at callback time, so
     * they must still hold the request that started it.
     */
    IUiListener mQQListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            isSharing = false;
            if (mListener != null) {
                // mMessage is dereferenced here, so a callback is expected only after share has
                // stored a message.
                mListener.onShare(mMessage.platform, 0, "");
            }
        }

        @Override
        public void onError(UiError error) {
            isSharing = false;
            if (mListener != null) {
                mListener.onShare(mMessage.platform, -1, error.errorMessage);
            }
        }

        @Override
        public void onCancel() {
            isSharing = false;
            if (mListener != null) {
                mListener.onShare(mMessage.platform, -2, "");
            }
        }
    };

    /**
     * The nested holder class creates the instance when getInstance first touches it, and class
     * initialization runs that creation once.
     */
    private static class QQSocialHolder {
        public static final QQSocial platform = new QQSocial();
    }

}
