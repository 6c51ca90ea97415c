/*
 * Starts or stops PushStartService via the main activity's static reference; a stop still arms the
 * service's auto-restart alarm in onDestroy.
 */
package com.meltavex.memeda2.push;

import android.content.Intent;

import com.meltavex.memeda2.MemedaMainActivity;

public class PushUtils {

	public static void startTalk() {
		MemedaMainActivity.memedaActivity.startService(new Intent(MemedaMainActivity.memedaActivity, PushStartService.class));
	}

	public static void stopTalk() {
		MemedaMainActivity.memedaActivity.stopService(new Intent(MemedaMainActivity.memedaActivity, PushStartService.class));
	}
}
