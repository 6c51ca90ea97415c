/*
 * Keeps small pieces of app state in the private SharedPreferences file named setting. That state
 * covers the login flag, push user info and token, a token-added flag, talk expire time and IPs,
 * and the Weibo OAuth token. Every setter writes with commit(), which finishes the write before
 * returning. Every getter supplies a default for a missing key.
 */
package com.meltavex.memeda2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.push.model.PushUserInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 本地存储
 */
public class SaveLocal {

    /**
     * 设置登录状态
     */
    public static void saveLoginStatus (boolean isLogin) {
        // commit() writes synchronously on the calling thread, so a following getLoginStatus sees
        // the new value.
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("is_login", isLogin);
        editor.commit();
    }

    public static boolean getLoginStatus() {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return sp.getBoolean("is_login", false);
    }

    /**
     * 保存推送用户信息
     * @param pushUserInfo 推送用户信息
     */
    public static void savePushUserInfo (PushUserInfo pushUserInfo) {
        // All four fields go through one editor and are stored in a single commit. pushUserInfo
        // must be non-null because its fields are read directly.
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("push_user_name", pushUserInfo.userName);
        editor.putString("push_user_id", pushUserInfo.userId);
        editor.putString("push_user_ticket", pushUserInfo.userTicket);
        editor.putString("push_user_head_url", pushUserInfo.userHeadUrl);
        editor.commit();
    }

    /**
     * 获取推送用户信息
     */
    public static PushUserInfo getPushUserInfo () {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Always returns a new object and never null. Missing keys become empty strings, except
        // userId, which becomes "0".
        PushUserInfo pushUserInfo = new PushUserInfo();
        pushUserInfo.userName = sp.getString("push_user_name", "");
        pushUserInfo.userId = sp.getString("push_user_id", "0");
        pushUserInfo.userTicket = sp.getString("push_user_ticket", "");
        pushUserInfo.userHeadUrl = sp.getString("push_user_head_url", "");
        return pushUserInfo;
    }

    /**
     * 保存推送 token
     * @param token token
     */
    public static void savePushToken (String token) {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A null token is stored as removal of the key, after which getPushToken returns "".
        editor.putString("push_token", token);
        editor.commit();
    }

    /**
     * 获取推送 token
     */
    public static String getPushToken() {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return sp.getString("push_token", "");
    }

    /**
     * Returns false until setAddToken(true) has been committed.
     */
    public static boolean isAddToken() {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return sp.getBoolean("is_token_added", false);
    }

    public static void setAddToken(boolean isTokenAdd) {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("is_token_added", isTokenAdd);
        editor.commit();
    }

    /**
     * 获取 expiretime
     */
    public static long getTalkExpireTime() {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Returns 0 when no expire time has been saved.
        return sp.getLong("expire_time", 0);
    }
    /**
     * 设置 expiretime
     */
    public static void setTalkExpireTime(long expireTime) {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("expire_time", expireTime);
        editor.commit();
    }
    /**
     * 获取 talkips
     */
    public static String getTalkIps() {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Holds all talk IPs as one string exactly as given to setTalkIps, and returns "" if
        // nothing was saved.
        return sp.getString("talk_ip", "");
    }
    /**
     * 设置 talkips
     */
    public static void setTalkIps(String talkips) {
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("talk_ip", talkips);
        editor.commit();
    }

    /**
     * 保存微博 Oauth2AccessToken
     */
    public static void saveWeiboAccessToken(Oauth2AccessToken accessToken) {
        // A null token is ignored, leaving any previously saved values in place.
        if (accessToken != null) {
            SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("weibo_uid", accessToken.getUid());
            editor.putString("weibo_token", accessToken.getToken());
            editor.putString("weibo_fresh_token", accessToken.getRefreshToken());
            editor.putLong("weibo_expires_time", accessToken.getExpiresTime());
            editor.commit();
        }
    }

    public static Oauth2AccessToken getWeiboAccessToken() {
        // Rebuilds the token from the four keys written by saveWeiboAccessToken, using
        // empty-string and 0 defaults. Opening the same file name returns the same preferences.
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        SharedPreferences sp = Memeda2Application.mApplication.getSharedPreferences("setting", Context.MODE_APPEND);
        accessToken.setUid(sp.getString("weibo_uid", ""));
        accessToken.setToken(sp.getString("weibo_token", ""));
        accessToken.setRefreshToken(sp.getString("weibo_fresh_token", ""));
        accessToken.setExpiresTime(sp.getLong("weibo_expires_time", 0));
        // An empty uid means nothing was saved, so null is returned instead of a blank token.
        if (TextUtils.isEmpty(accessToken.getUid())) {
            accessToken = null;
        }
        return accessToken;
    }

}
