package com.meltavex.memeda2.share;

import android.util.Log;

import com.meltavex.memeda2.MemedaMainActivity;

/**
 * Static entry points, all acting on MemedaMainActivity.memedaActivity. Platform codes must be
 * ones SocialFatory knows, or createPlatform returns null and the following call throws.
 */
public class RenrenSocialSDK {

    private final static String TAG = "Renren Socal SDK";

    /**
     * init platform type
     *
     * @param appId
     * @param apiKey
     * @param secretKey
     */
    public static void init(String appId, String apiKey, String secretKey) {
        SocialPlatform platform = SocialFatory.createPlatform(PlatformType.Renren);
        platform.init(MemedaMainActivity.memedaActivity, appId, apiKey, secretKey);
    }

    /**
     * init platform type
     *
     * @param type
     * @param key
     * @param secret
     */
    public static void init(int type, String key, String secret) {
        // The arguments shift: key becomes appId, secret becomes apiKey, and secretkey gets null.
        SocialPlatform platform = SocialFatory.createPlatform(type);
        platform.init(MemedaMainActivity.memedaActivity, key, secret, null);
    }

    /**
     * authorize Equals login
     *
     * @param platformType
     * @param listener
     */
    public static void authorize(int platformType, AuthListener listener) {
        Log.d(TAG, "认证 " + platformType);
        SocialPlatform platform = SocialFatory.createPlatform(platformType);
        platform.authorize(MemedaMainActivity.memedaActivity, listener);
    }

    /**
     * share to platform
     *
     * @param shareSDKMsg
     * @param listener
     */
    public static void share(String shareSDKMsg, ShareListener listener) {
        ShareMessage msgObj;
        // shareSDKMsg is the JSON parsed by ShareMessage; its platform field picks the
        // implementation.
        msgObj = new ShareMessage(shareSDKMsg);
        Log.d(TAG,"share image path "+msgObj.imageUrl);
        SocialPlatform platform = SocialFatory.createPlatform(msgObj.platform);
        platform.share(MemedaMainActivity.memedaActivity, msgObj, listener);
    }

    /**
     * compose share image for home page. async.
     */
    public static void homeScreenCap(String homeImageName, String description) {
        // Returns at once; the image files are written later on a background thread.
        ShareUtils.composeHomeShareImage(homeImageName, description);
    }

    public interface AuthListener {
        //result : 0 success  -1 error
        public void onAuth(int platform, int result, String uid, String token);
    }

    public interface ShareListener {
        //result : 0 success  -1 error  -2 cancel
        public void onShare(int platform, int result, String error);
    }

}
