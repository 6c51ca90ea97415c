/*
 * Wakes on the alarm PushStartService arms when it is destroyed, and restarts that service.
 */
package com.meltavex.memeda2.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.utils.Methods;
import com.meltavex.memeda2.utils.SaveLocal;

public class AutoStarter extends BroadcastReceiver {
	private static final String TAG = "AutoStarter";

	public static final String ACTION = "com.meltavex.memeda2.ACTION_AUTOSTARTER";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "@onReceive");

		// Restarts only when the network is up, the service's static isStart flag is clear and a
		// login is saved.
		if (Methods.isNetworkAvailable(Memeda2Application.mApplication) && !PushStartService.isStart && SaveLocal.getLoginStatus()) {
			Log.d(TAG, "@onReceive NewsPushService will start");
			context.startService(new Intent(context, PushStartService.class));
		}
	}
}
