/*
 * Stand-in for the Weibo SDK's WeiboAuthListener: hears how an authorisation ended; onComplete
 * gets the token values ("uid", "access_token", "refresh_token", "expires_in").
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
