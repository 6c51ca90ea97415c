/*
 * Service that keeps the talk connection going for a logged-in user. Creating or starting it runs
 * init once, which stops the service for user id "0" or else schedules one startTalk call five
 * seconds later on a Timer. A registered receiver retries startTalk in the background on manual
 * reconnect broadcasts or connectivity changes while the network is up. Destroying it cancels the
 * timer, clears the static isStart flag that AutoStarter reads, and arms an alarm to AutoStarter
 * five seconds on.
 */
package com.meltavex.memeda2.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.meltavex.memeda2.utils.Methods;
import com.meltavex.memeda2.utils.SaveLocal;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PushStartService extends Service {
	public static final String MANUAL_RECONNECT_SERVER = "com.meltavex.memeda2.manual_reconnect_server";
	private static final String TAG = "PushStartService";
	/**
	 * Process-wide; set only when init schedules a start, cleared in onDestroy.
	 */
	public static boolean isStart = false;

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			tryStartupTalk();
		}
	}

	private Timer timer = new Timer();
	private BroadcastReceiver mReconnectServerReceiver;
	private MyTimerTask myTimerTask = new MyTimerTask();

	private boolean isInit = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void init() {
		Log.d(TAG, "NewsPushService init");
		// For id "0", stopSelf still leads to onDestroy, which arms the auto-start alarm; isInit
		// is set in both branches.
		if (SaveLocal.getPushUserInfo().userId.equals("0")) {
			Log.w(TAG, "NewsPushService init ==> userId=0 stop sercvice");
			stopSelf();
		} else {
			Log.d(TAG, "NewsPushService init ==> schedule myTimerTask");
			isStart = true;
			// A TimerTask cannot be scheduled twice, so any earlier task is cancelled and a fresh
			// one made.
			if (myTimerTask != null) {
				myTimerTask.cancel();
				myTimerTask = null;
			}
			myTimerTask = new MyTimerTask();
			timer.schedule(myTimerTask, 5000);
		}
		isInit = true;
	}

	void tryStartupTalkAsync() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Receiver callbacks run on the main thread, so the start is moved to a background
				// task.
				tryStartupTalk();
				return null;
			}
		}.execute();
	}

	void tryStartupTalk() {
		Log.v(TAG, "tryStartupTalk is executed");
		MemedaPushManager.getInstance().startTalk();
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "NewsPushService onCreate");
		init();
		super.onCreate();
		registerReceiver();
	}

	private void registerReceiver() {
		mReconnectServerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "mReconnectServerReceiver onReceive");
				String action = intent.getAction();
				Log.d(TAG, "mReconnectServerReceiver onReceive action = " + action);
				if (MANUAL_RECONNECT_SERVER.equals(action)) {
					if (Methods.isNetworkAvailable(PushStartService.this)) {
						tryStartupTalkAsync();
					}

				} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					if (Methods.isNetworkAvailable(PushStartService.this)) {
						tryStartupTalkAsync();
					}
				}

			}
		};

		IntentFilter intentFilter = new IntentFilter(MANUAL_RECONNECT_SERVER);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReconnectServerReceiver, intentFilter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "NewsPushService onStartCommand");
		// onCreate already ran init, so repeated start requests to a running service schedule
		// nothing more.
		if (!isInit) {
			Log.d("NewsPushService", "NewsPushService onStartCommand ==> !isInit");
			init();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (myTimerTask != null) {
			myTimerTask.cancel();
			myTimerTask = null;
		}
		// Ends the timer's thread with the service.
		timer.cancel();

		isStart = false;
		isInit = false;
		startAutoAlarm();

		unregisterReceiver(mReconnectServerReceiver);

		super.onDestroy();
	}

	private void startAutoAlarm() {
		Intent intent = new Intent(this, AutoStarter.class);
		intent.setAction(AutoStarter.ACTION);
		// Request code 0 with an equal intent yields the same PendingIntent, so each destroy
		// replaces a pending alarm rather than adding one; it fires five seconds later and wakes
		// the device.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		// 获得日历实例
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 5);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
}
