/*
 * Stand-in for the Weibo SDK's WeiboShareSDK: makes the share API for an app key (state in
 * memory; the app posts its shares through the open API instead).
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.util.Log;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                boolean registered = appKey != null && appKey.length() > 0;
                Log.d("WeiboShareSDK", registered ? "registered " + appKey : "no app key to register");
                return registered;
            }
        };
    }
}
