/*
 * Stand-in for the China Unicom billing SDK's Utils. There is no billing service: every pay is
 * answered "not paid" (state 2 with the reason) on the main thread; nothing is ever charged.
 */
package com.unicom.dcLoader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Utils {

    /** PayResult state: 1 paid, 2 failed, 3 cancelled. Only 2 is ever answered. */
    private static final int STATE_FAILED = 2;
    /** PayResult type of the answer to a pay request. */
    private static final int TYPE_PAY = 1;
    private static final String REASON = "no billing service: not paid";

    private static Utils sInstance;

    private Utils() {
    }

    public static synchronized Utils getInstances() {
        if (sInstance == null) {
            sInstance = new Utils();
        }
        return sInstance;
    }

    /** Readies the SDK; the listener would hear about a pay started outside the app (none here). */
    public void initSDK(Context context, UnipayPayResultListener listener) {
    }

    /** Asks to pay for code; the listener hears on the main thread that it was not paid. */
    public void pay(Context context, final String code, final UnipayPayResultListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.PayResult(code, STATE_FAILED, TYPE_PAY, REASON);
            }
        });
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    /** Hears the outcome of a pay: state 1 paid, 2 failed (result says why), 3 cancelled. */
    public interface UnipayPayResultListener {
        void PayResult(String code, int state, int type, String result);
    }
}
