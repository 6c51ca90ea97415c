/*
 * Stand-in for the Umeng push SDK's PushAgent: switches push on and off, hands out a device token
 * and keeps aliases. There is no push server: all state is kept in memory for the process.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {

    private static final String TAG = "PushAgent";

    private static PushAgent sInstance;

    private final String mDeviceToken = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Set<String>> mAliases = new HashMap<String, Set<String>>();
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
    private boolean mEnabled;
    private boolean mDebugMode;

    private PushAgent() {
    }

    /** The one agent of the process; the context is not needed without a push server. */
    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    /** Marks an app start (logged only: there is no statistics server). */
    public void onAppStart() {
        Log.d(TAG, "app started, push " + (isEnabled() ? "enabled" : "disabled"));
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public synchronized void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    /** The handler that custom messages are given to. */
    public synchronized UmengMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    /** Switches push on; the callback gets the device token. */
    public void enable(IUmengRegisterCallback callback) {
        synchronized (this) {
            mEnabled = true;
        }
        log("enabled, token " + mDeviceToken);
        if (callback != null) {
            callback.onRegistered(mDeviceToken);
        }
    }

    /** Switches push off; the callback gets the device token that stops receiving. */
    public void disable(IUmengUnregisterCallback callback) {
        synchronized (this) {
            mEnabled = false;
        }
        log("disabled");
        if (callback != null) {
            callback.onUnregistered(mDeviceToken);
        }
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    /** Binds alias of the given type to this device; false for an empty alias or type. */
    public synchronized boolean addAlias(String alias, String type) {
        if (isEmpty(alias) || isEmpty(type)) {
            return false;
        }
        Set<String> aliases = mAliases.get(type);
        if (aliases == null) {
            aliases = new HashSet<String>();
            mAliases.put(type, aliases);
        }
        aliases.add(alias);
        log("alias added " + type + ":" + alias);
        return true;
    }

    /** Unbinds alias of the given type; false when it was not bound. */
    public synchronized boolean removeAlias(String alias, String type) {
        Set<String> aliases = mAliases.get(type);
        boolean removed = aliases != null && aliases.remove(alias);
        log("alias " + (removed ? "removed " : "not bound ") + type + ":" + alias);
        return removed;
    }

    /** Whether alias of the given type is bound to this device. */
    public synchronized boolean hasAlias(String alias, String type) {
        Set<String> aliases = mAliases.get(type);
        return aliases != null && aliases.contains(alias);
    }

    private void log(String text) {
        if (mDebugMode) {
            Log.d(TAG, text);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
