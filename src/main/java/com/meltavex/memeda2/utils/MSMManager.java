/*
 * Opens the SMS compose screen for a number with a prefilled invite; the user sends it.
 */
package com.meltavex.memeda2.utils;

import android.content.Intent;
import android.net.Uri;

import com.meltavex.memeda2.Memeda2Application;

public class MSMManager {
	
	/**
	 * 发送短信，使本地的短信界面显示
	 * @param phoneNumber
	 */
	public static void sendInviteMessage(String phoneNumber) {
		Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		// Needed because the intent starts from the application context rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("sms_body", " 我在玩么么答2，快来与我一战吧~~ http://invite.example");
		Memeda2Application.mApplication.startActivity(intent);
	}

}
