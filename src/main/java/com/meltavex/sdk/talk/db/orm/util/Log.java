package com.meltavex.sdk.talk.db.orm.util;

/**
 * Logging of the ORM. Info, debug and warning lines are written only when logging was switched on
 * by ActiveAndroid.initialize; errors are always written.
 */
public final class Log {

    private static final String TAG = "TalkORM";

    private static volatile boolean sEnabled = false;

    private Log() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void i(String msg) {
        if (sEnabled) {
            android.util.Log.i(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String msg, Throwable tr) {
        if (sEnabled) {
            android.util.Log.w(TAG, msg, tr);
        }
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
    }
}
