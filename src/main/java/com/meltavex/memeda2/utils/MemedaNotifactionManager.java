package com.meltavex.memeda2.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.R;

import java.util.ArrayList;

public class MemedaNotifactionManager {
	private Notification mNotification;
	private NotificationManager mNotificationManager;

	private MemedaNotifactionManager() {
	}

	private static MemedaNotifactionManager sInstance = null;

	/**
	 * Created on first call without locking, so it is meant to be called from one thread.
	 */
	public static MemedaNotifactionManager getInstance() {
		if (sInstance == null) {
			sInstance = new MemedaNotifactionManager();
		}
		return sInstance;
	}
	
	/**
	 * Names and ids grow in step, one entry per distinct challenge id. Nothing here clears them,
	 * so the subtitle counts every challenge saved since startup.
	 */
	private ArrayList<String> mChallengeNameList = new ArrayList<String>();
	private ArrayList<Integer> mChallengeIdList = new ArrayList<Integer>();
	
	/**
	 * 显示挑战的通知信息
	 * @param notify_content
	 */
	public void show(String notify_content) {
		// Saved first so the subtitle already counts this challenge. Until a challenge with a
		// name is saved there is no subtitle, and no notification is shown.
		saveChallengeList(notify_content);
		if (mChallengeNameList.isEmpty()) {
			return;
		}
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) Memeda2Application.mApplication
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Intent intent = new Intent(Memeda2Application.mApplication,
				MemedaMainActivity.class);
		intent.putExtra("content", notify_content);
		// Request code 1, showContribute's is 2: extras don't make intents differ, so a shared
		// code would share one PendingIntent and the latest extras would win.
		PendingIntent contentIntent = PendingIntent.getActivity(
				Memeda2Application.mApplication, 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification = new Notification.Builder(Memeda2Application.mApplication).setSmallIcon(ResourcesParser.getInstance(Memeda2Application.mApplication).getDrawableId("icon_quizup"))
		.setTicker("有人挑战你啦")
        .setContentIntent(contentIntent)
		.setContentTitle("么么答2挑战")
		.setContentText(getNotificationSubtitle())
		.getNotification();
		
		// Tapping dismisses it; DEFAULT_ALL turns on sound, vibration and lights.
		mNotification.flags = mNotification.flags | Notification.FLAG_AUTO_CANCEL;
		mNotification.defaults = Notification.DEFAULT_ALL;
		// Id 1: each challenge replaces the previous challenge notification; contributions use id
		// 2.
		mNotificationManager.notify(1, mNotification);
	}
	
	/**
	 * 解析接口返回的提示信息，获取挑战发起者姓名和挑战编号
	 * mage_content格式：以某某某为首的两位好友向您发起挑战,敢不敢接招？|某某某|battle_id|hostage_id
	 * @param notify_content
	 */
	void saveChallengeList(String notify_content){
		// Needs exactly four parts: text|name|battle_id|hostage_id. split drops trailing empties,
		// so "a|b|3|" yields 3 parts and is ignored.
		String split[] = notify_content.split("\\|");


		// 经本人测试，服务给的信息不一定准确，有时候挑战者的昵称为空，这个时候就别显示了
		if (split.length !=4 || TextUtils.isEmpty(split[1])) {
			return;
		}
		
		// 判断是不是同一个挑战者，如果不是的话。就显示姓名
		int challenge_id = Integer.valueOf(split[2]);
		for(Integer id : mChallengeIdList){
			// id unboxes, so this compares values.
			if (id == challenge_id) {
				return;
			}
		}
		mChallengeIdList.add(challenge_id);
		mChallengeNameList.add(split[1]);
	}
	
	String getNotificationSubtitle(){
		// At least one challenge must be saved (show checks), or get(0) throws. Example: names
		// [A, B] give "以A为首的2位好友…".
		return String.format("以%s为首的%d位好友向您的智商发起挑战，敢不敢接招？",
				mChallengeNameList.get(0),mChallengeNameList.size());
	}

	/**
	 * 显示贡献题库推送信息
	 * @param notify_content
	 */
	public void showContribute(String notify_content) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) Memeda2Application.mApplication
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Intent intent = new Intent(Memeda2Application.mApplication,
				MemedaMainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				Memeda2Application.mApplication, 2, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification = new Notification.Builder(Memeda2Application.mApplication)
				.setSmallIcon(R.drawable.icon_quizup).setTicker("么么答2贡献通过审核")
				.setContentIntent(contentIntent)
				.setContentTitle("么么答2贡献通知").setContentText(notify_content)
				.getNotification();
		mNotification.flags = mNotification.flags
				| Notification.FLAG_AUTO_CANCEL;
		mNotification.defaults = Notification.DEFAULT_ALL;
		// Id 2 keeps this separate from the challenge notification.
		mNotificationManager.notify(2, mNotification);
	}
}
