/*
 * Looks up the connectivity and alarm services from TalkManager's context on each call, casts the
 * result and keeps no state.
 */
package com.meltavex.sdk.talk.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.meltavex.sdk.talk.TalkManager;

/**
 * System services taken from TalkManager's context, which must be set first.
 */
public final class SystemService {

    private SystemService() {
    }

    public static ConnectivityManager getConnectivityManager() {
        // This throws NullPointerException if getContext() still returns null.
        return (ConnectivityManager) TalkManager.INSTANCE.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static AlarmManager getAlarmManager() {
        return (AlarmManager) TalkManager.INSTANCE.getContext()
                .getSystemService(Context.ALARM_SERVICE);
    }
}
