/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent. There is no update server: a check finds
 * the installed version to be the latest and answers "no update" (status 1) on the main thread.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";
    /** Status given to onUpdateReturned: 0 an update exists, 1 none, 2 no Wi-Fi, 3 time out. */
    private static final int STATUS_NO_UPDATE = 1;
    /** Result given to OnDownloadEnd when the file could not be fetched. */
    private static final int DOWNLOAD_FAILED = 0;

    private static boolean sAutoPopup = true;
    private static boolean sCheckConfig = true;
    private static UmengUpdateListener sUpdateListener;
    private static UmengDownloadListener sDownloadListener;

    /** Whether the agent itself shows the update dialog when it finds an update (never here). */
    public static void setUpdateAutoPopup(boolean autoPopup) {
        sAutoPopup = autoPopup;
    }

    /** Whether a check first verifies the app's update settings (nothing to verify here). */
    public static void setUpdateCheckConfig(boolean checkConfig) {
        sCheckConfig = checkConfig;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        sDownloadListener = listener;
    }

    /** Checks for an update now, whatever the network; the listener hears on the main thread. */
    public static void forceUpdate(final Context context) {
        Log.d(TAG, "check for update (check config " + sCheckConfig + ")");
        final UpdateResponse response = new UpdateResponse();
        response.hasUpdate = false;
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

    /**
     * Offers the update in a dialog. Accepting starts the download, which fails here for lack of
     * a server; the download listener hears the start and the failed end.
     */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
        if (response == null || !response.hasUpdate) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("New version " + response.version)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UmengDownloadListener listener = sDownloadListener;
                        if (listener != null) {
                            listener.OnDownloadStart();
                            listener.OnDownloadEnd(DOWNLOAD_FAILED, null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
