/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent. There is no update server: a check finds
 * the installed version to be the latest and answers "no update" (status 1) on the main thread.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    /** Status given to onUpdateReturned: 0 an update exists, 1 none, 2 no Wi-Fi, 3 time out. */
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sUpdateListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateCheckConfig(boolean checkConfig) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    /** There is no download here, so the listener never hears. */
    public static void setDownloadListener(UmengDownloadListener listener) {
    }

    /** Checks for an update now, whatever the network; the listener hears on the main thread. */
    public static void forceUpdate(final Context context) {
        final UpdateResponse response = new UpdateResponse();
        try {
            response.version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            response.version = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UmengUpdateListener listener = sUpdateListener;
                if (listener != null) {
                    listener.onUpdateReturned(STATUS_NO_UPDATE, response);
                }
            }
        });
    }

    /** Offers the update in a plain dialog with its version. */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context)
                .setTitle("New version " + response.version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
