/*
 * Runs once at process start: keeps the instance in a static field, starts the Unicom payment SDK
 * with a callback that only logs results, then fills the static source id and version before
 * starting push setup.
 */
package com.meltavex.memeda2;

import android.app.Application;
import android.util.Log;

import com.meltavex.memeda2.push.MemedaPushManager;
import com.meltavex.memeda2.utils.Methods;
import com.meltavex.memeda2.utils.Variable;
import com.unicom.dcLoader.Utils;

public class Memeda2Application extends Application {
	public static Memeda2Application mApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;

		Log.d("marion", "start innit unicom");
		Utils.getInstances().initSDK(this, new Utils.UnipayPayResultListener() {

			@Override
			public void PayResult(String arg0, int arg1, int arg2, String arg3) {
				Log.d("marion", "arg0:" + arg0 + ";arg1:" + arg1 + "arg2:"
						+ arg3);
			}
		});

		Variable.FROM_ID = Methods.getFromId();
		Variable.version = Methods.getVersion();
		
		MemedaPushManager.getInstance().init();
	}
}
