/*
 * Lets another component move the chat server at runtime by broadcasting the config action with a
 * host and two ports, which it passes to Config.switchTalkURL.
 */
package com.meltavex.sdk.talk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class OnTalkAdressChangeReceiver extends BroadcastReceiver {
	
	public enum KEY{
		TALK_HOST,
		TALK_HTTP_PORT,
		TALK_SOCKET_PORT
	}
	
	public final static String TALK_CONFIG_BRAODCAST_ACTION = "com.meltavex.talk.sdk.talk.TALK_CONFIG_ACTION";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(TALK_CONFIG_BRAODCAST_ACTION.equals(action)){
			
			Bundle bundle = intent.getExtras();
			if(bundle == null){
				return;
			}
			String host = bundle.getString(KEY.TALK_HOST.name());
			// Bundle.getInt gives 0 for a missing port key, and that 0 is passed on unchanged.
			int httpport = bundle.getInt(KEY.TALK_HTTP_PORT.name());
			int socketport = bundle.getInt(KEY.TALK_SOCKET_PORT.name());
			
			// An empty or missing host leaves the current settings untouched.
			if(!TextUtils.isEmpty(host)){
				Config.switchTalkURL(host , httpport , socketport);
			}
		}
	}

}
