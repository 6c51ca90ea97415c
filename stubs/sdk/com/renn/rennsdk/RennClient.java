/*
 * Stand-in for the Renren SDK's RennClient. With no Renren app or server to sign in with, login
 * completes in the stand-in: after init (app id and api key), login answers on the main thread
 * with a fresh token for this device's user (one uid per process, valid 30 days) and
 * onLoginSuccess; without init, or from a finishing activity, onLoginCanceled. State is in memory.
 */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Random;
import java.util.UUID;

public class RennClient {

    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;

    private static RennClient sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final RennService mService = new RennService(this);
    private final long mUserId = 100000000L + new Random().nextInt(900000000);
    private String mAppId;
    private String mApiKey;
    private LoginListener mLoginListener;
    private AccessToken mAccessToken;

    private RennClient() {
    }

    public static synchronized RennClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RennClient();
        }
        return sInstance;
    }

    /** Sets the app's keys; the secret key is only needed by a server and is not kept. */
    public synchronized void init(String appId, String apiKey, String secretKey) {
        mAppId = appId;
        mApiKey = apiKey;
    }

    /** The permissions a login asks for, space separated. */
    public void setScope(String scope) {
    }

    public void setTokenType(String tokenType) {
    }

    public synchronized void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    /** Signs the user in; the login listener hears the outcome on the main thread. */
    public void login(final Activity activity) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                LoginListener listener;
                boolean success;
                synchronized (RennClient.this) {
                    listener = mLoginListener;
                    success = activity != null && !activity.isFinishing()
                            && !TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mApiKey);
                    if (success) {
                        AccessToken token = new AccessToken();
                        token.accessToken = UUID.randomUUID().toString().replace("-", "");
                        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
                        mAccessToken = token;
                    }
                }
                if (listener != null) {
                    if (success) {
                        listener.onLoginSuccess();
                    } else {
                        listener.onLoginCanceled();
                    }
                }
            }
        });
    }

    public synchronized boolean isLogin() {
        return mAccessToken != null;
    }

    /** Logged in with a token that has not expired. */
    public synchronized boolean isAuthorizeValid() {
        return mAccessToken != null && System.currentTimeMillis() < mAccessToken.expiresAt;
    }

    public synchronized void logout() {
        mAccessToken = null;
    }

    /** The login's token, or null when logged out. */
    public synchronized AccessToken getAccessToken() {
        return mAccessToken;
    }

    /** The logged-in user's id, or 0 when logged out. */
    public synchronized long getUid() {
        return mAccessToken == null ? 0 : mUserId;
    }

    public RennService getRennService() {
        return mService;
    }

    /** Hears how a login ended. */
    public interface LoginListener {
        void onLoginSuccess();

        void onLoginCanceled();
    }
}
