/*
 * Process-wide singleton that holds the application context, app identity and user identity for
 * the talk connection. initAppInfo and initUserInfo fill these fields. initUserInfo also queues
 * database setup and broadcasts TALK_INIT_SUCCESS_ACTION when that setup finishes.
 * startTalkConnection starts the connection and reconnects on connectivity broadcasts while user
 * info is present; stopTalkConnection reverses this and clears the user state. Static helpers
 * build client-info strings from device and network data.
 */
package com.meltavex.sdk.talk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import client.net.ProtocolFactory;

import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.orm.ActiveAndroid;
import com.meltavex.sdk.talk.eventhandler.EventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.SampleDBUIRequest;
import com.meltavex.sdk.talk.eventhandler.actions.DBEvent;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;
import com.meltavex.sdk.talk.messagecenter.Utils;
import com.meltavex.sdk.talk.models.MessageModel;
import com.meltavex.sdk.talk.utils.T;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public enum TalkManager {

    INSTANCE;

    public static final String MESSAGE_HISTORY = "message_history";
    public static final String RELOAD_MESSAGE = "com.meet.right.reload_message";
    public static final String PREFERENCE_TAG_MESSAGE_UPGRADED = "message_upgraded";
    /**
     * Static and set only by initUserInfo. getLoginType reads it to choose "2" for a manual login
     * and "1" otherwise.
     */
    public static boolean sIsManualLogin = false;

    /**
     * A value of zero or below means no user is held; getUserId may then load it from preferences.
     */
    private long mUserId;
    private String mUserName;
    private String mUserSecret;
    private String mUserHeadUrl;
    private int mAppId;
    private int mFromId;
    private String mVersionName;
    private int mTalkV;
    private Application mApplication;
    private int mBusinessType;

    /**
     * A null application keeps the earlier context instead of clearing it. The other fields are
     * always overwritten.
     */
    public void initAppInfo(Application application,
                            int appId, int fromId,
                            String versionName, int talkV, int businessType) {
        if (application != null) {
            mApplication = application;
        }
        mAppId = appId;
        mFromId = fromId;

        mVersionName = versionName;
        mTalkV = talkV;
        mBusinessType = businessType;
    }

    public void initUserInfo(Application application, String userName,
                             long userId, String userSecret, String headUrl) {
        initUserInfo(application, userName, userId, userSecret, false, headUrl);
    }

    /**
     * The user fields and sIsManualLogin change only for a nonzero uid. A zero uid is reported
     * through T.exception, and earlier state and database setup stay as they were. A negative uid
     * passes this check, but isLogout and hasUserInfoInited still treat it as no user.
     */
    public void initUserInfo(final Application application, String userName,
            long userId, String userSecret, boolean isManualLogin , String headUrl) {
        if (application != null) {
            mApplication = application;
        }
        T.v("init TalkManager UserInfo, name:%s, uid:%d", userName, userId);
        if (userId == 0) {
            T.exception(new Exception("uid is zero!!!!!!!"));
        } else {
        mUserId = userId;
        mUserName = userName;
        mUserSecret = userSecret;
            mUserHeadUrl = headUrl;
            sIsManualLogin = isManualLogin;
        // dbOperation initializes ActiveAndroid with the application context.
        // onDbOperationFinishInUI then broadcasts TALK_INIT_SUCCESS_ACTION with talk_initial set
        // to true.
        DBEvent.sendDbRequest(new SampleDBUIRequest() {
            @Override
            public void onDbOperationFinishInUI() {
                Log.d("TalkManager", "onDbOperationFinishInUI");
                Intent i = new Intent();
                i.putExtra("talk_initial", true);
                i.setAction(TalkIntentAction.TALK_INIT_SUCCESS_ACTION);
                TalkManager.INSTANCE.getContext().sendBroadcast(i);
            }

            @Override
            public void dbOperation() {
                ActiveAndroid.initialize(TalkManager.INSTANCE.getContext() ,true);
            }
        });
    }
    }

    public void setContext(Application application) {
        mApplication = application;
    }

    public Application getContext() {
        return mApplication;
    }

    public int getAppId() {
        return mAppId;
    }

    public int getFromId() {
        return mFromId;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getTalkV() {
        return mTalkV;
    }

    public String getUserName() { return mUserName; }

    public String getUserHeadUrl() { return mUserHeadUrl; }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setUserHeadUrl(String headUrl) {
        mUserHeadUrl = headUrl;
    }

    /**
     * Created on the first fallback lookup in getUserId and kept for the rest of the process.
     */
    private static SharedPreferences pref = null;
    /**
     * When no positive uid is held, this reads the "uid" string from the sdk_token_android
     * preferences and caches the parsed value. For example, a stored "42" makes this and later
     * calls return 42 without reading the preferences again. The application context must be set
     * before the first lookup.
     */
    public long getUserId() {
        if (mUserId <= 0) {
            if (pref == null) {
                pref = mApplication.getSharedPreferences("sdk_token_android" ,
                        Context.MODE_APPEND);
            }
            String storedUid = pref.getString("uid" ,
                    null);
            if (!TextUtils.isEmpty(storedUid)) {
                // Parsed as long, so a stored value that is not numeric throws
                // NumberFormatException.
                mUserId = Long.parseLong(storedUid);
            }
        }
        return mUserId;
    }

    /**
     * Checks only the field and never reads preferences, unlike getUserId, so it can report logged
     * out while a stored uid exists. The log line only records whether a protocol token is set.
     */
    public boolean isLogout() {
        Log.v("asmlogAutostart", "token set = " + (ProtocolFactory.getInstance().getToken() != null));
        return mUserId <= 0;
    }

    /**
     * Releases ActiveAndroid, resets the user fields to 0 or "", and drops every pending callback
     * and message on the event handler thread's handler, because a null token removes them all.
     */
    private void destory() {
        ActiveAndroid.dispose();
        mUserId = 0;
        mUserName = "";
        mUserSecret = "";
        mUserHeadUrl = "";
        EventHandlerThread.INSTANCE.mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts the connection on every connectivity broadcast, as long as a context, a positive
     * uid and a non-empty user name are present.
     */
    private BroadcastReceiver autoReconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (hasUserInfoInited()) {
                ConnectionManager.start();
            }
        }
    };

    /**
     * The receiver needs a context. Without one, the connection still starts, but it does not
     * restart on network changes.
     */
    public void startTalkConnection() {
        ConnectionManager.start();

        if (mApplication != null) {
            mApplication.registerReceiver(autoReconnectReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stopTalkConnection() {
        ConnectionManager.stop();

        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example when stop is called without a start; that exception is ignored
        // here.
        try {
            if (mApplication != null) {
                mApplication.unregisterReceiver(autoReconnectReceiver);
            }
        } catch (Exception e) { /* ignore it */}

        MessageModel.clearSendingHashMap();

        // Runs last, after the connection has stopped and the sending map has been cleared.
        destory();
    }

    /**
     * Formats a string resource with args through the application context, so the context must be
     * set.
     */
    public static String getString(int id, Object... args) {
        return INSTANCE.getContext().getString(id, args);
    }

    public void onAppFore() {
        ConnectionManager.onAppFore();
    }

    public void onUpdate(MessageSource source, long currSessionId) {
        switch (source) {

        }
    }

    /**
     * putExtra only compiles here because MessageHistory is Serializable or Parcelable.
     */
    public void reloadMessageBroadcast(MessageHistory message) {
        Intent intent = new Intent(RELOAD_MESSAGE);
        intent.putExtra(MESSAGE_HISTORY, message);
        mApplication.sendBroadcast(intent);
    }

    /**
     * Returns a quoted fragment padded with spaces, for example " login_type='2' " after a manual
     * login.
     */
    public static String getLoginType() {
        return String.format(" login_type='%s' ", sIsManualLogin ? "2" : "1" );
    }

    /**
     * Fills a template by plain substring replacement. Commas become semicolons first, then every
     * occurrence of net, ver, model, ip, mac, uniqid, screen and os is replaced, in that order.
     * For example, "net,ver" on wifi with version 1.0 gives "wifi;1.0". A null version name makes
     * replace throw NullPointerException, while a null mac or device id becomes "".
     */
    public static String getClientInfoInLine(String param) {
        TelephonyManager tm = (TelephonyManager) INSTANCE.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return param.replaceAll(",", ";")
                .replace("net", INSTANCE.getNetworkEnv2())
                .replace("ver", INSTANCE.getVersionName())
                .replace("model", Build.MODEL)
                .replace("ip" , getIP())
                .replace("mac", getLocalMacAddress() == null ? "" : getLocalMacAddress())
                .replace("uniqid", tm.getDeviceId() == null ? "" : tm.getDeviceId())
                .replace("screen" , getScreen())
                .replace("os", "Android-" + Build.VERSION.SDK_INT);
    }

    /**
     * Numeric form of getNetworkEnv2: "1" for wifi, "3" for the 3g cases, "2" for any other
     * network, and "" when there is no active network.
     */
    private String getNetworkEnv() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? "" : (info.getType() == ConnectivityManager.TYPE_WIFI ? "1" :
                (info.getExtraInfo() != null && info.getExtraInfo().startsWith("3g") || "cmtds".equals(info.getExtraInfo()) || "cmlap".equals(info.getExtraInfo()) ? "3" : "2")) ;
    }

    /**
     * Returns "" when there is no active network and "wifi" for a wifi network.
     */
    private String getNetworkEnv2() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Mobile networks whose extra info starts with "3g" or equals "cmtds" or "cmlap" count as
        // "3g". All other mobile networks, those without extra info too, count as "2g".
        return info == null ? "" : (info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" :
                (info.getExtraInfo() != null && info.getExtraInfo().startsWith("3g") || "cmtds".equals(info.getExtraInfo()) || "cmlap".equals(info.getExtraInfo()) ? "3g" : "2g")) ;
    }

    /**
     * Returns the first non-empty address, IPv4 or IPv6, in interface enumeration order. It
     * returns a single space when Utils reports a poor network, when no address qualifies, or when
     * enumeration throws SocketException.
     */
    private static String getIP() {
        String ip = " ";

        if (!Utils.isNetworkWell()) {
            return ip;
        }
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback and link-local addresses are skipped.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        ip = inetAddress.getHostAddress();
                        if (!TextUtils.isEmpty(ip)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {}

        return " ";
    }

    /**
     * Starts from "000000" and keeps that value only when there is no wifi service or no
     * connection info. Otherwise it returns whatever the wifi info reports, which may be null;
     * getClientInfoInLine checks for that null.
     */
    public static String getLocalMacAddress() {
        String mac = "000000";
        WifiManager wifi = (WifiManager) INSTANCE.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();

            if (info != null) {
                mac = info.getMacAddress();
            }
        }
        return mac;
    }

    /**
     * Returns the default display's width and height in pixels joined by "*", for example
     * "1080*1920".
     */
    public static String getScreen() {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) INSTANCE.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels + "*" + metric.heightPixels;
    }

    /**
     * Joins the ids with commas into the unknown_user_ids extra, for example "7,9". With no ids,
     * the extra is an empty string.
     */
    public static void sendUnknownUserBroadcase (String... userIds) {
        Intent intent = new Intent(TalkIntentAction.TALK_QUERY_UNKNOWN_USER_ACTION );
        intent.putExtra("unknown_user_ids", TextUtils.join(",", userIds));

        INSTANCE.getContext().sendBroadcast(intent);
    }

    private boolean hasUserInfoInited() {
        // getUserId may load the uid from preferences here; a user name never set counts as
        // empty.
        return getContext() != null && getUserId() > 0 && !TextUtils.isEmpty(getUserName());
    }

    public int getBusinessType() {
        return mBusinessType;
    }

    public String getUserSecret() {
        return mUserSecret;
    }
}
