/*
 * Contract the share handlers implement: init with credentials, then authorize or share, reporting
 * through result listeners.
 */
package com.meltavex.memeda2.share;

import android.app.Activity;

public interface SocialPlatform {

    public void init(Activity activity,String appId, String apiKey, String secretkey);
    public void authorize(Activity activity,RenrenSocialSDK.AuthListener listener);
    public void share(Activity activity,ShareMessage message,RenrenSocialSDK.ShareListener listener);
}
