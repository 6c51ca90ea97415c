package com.meltavex.memeda2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meltavex.memeda2.share.WeChatSocial;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers a share by starting this activity (<package>.wxapi.WXEntryActivity). It hands
 * the intent to WeChatSocial, which reports the response to the share's listener, then closes.
 * WeChatSocial.init must have run in this process, as it does before any share.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		WeChatSocial.getInstance().handleIntent(intent, this);
		finish();
	}

	/** Requests from WeChat (opening the app from a shared message) need no answer here. */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		WeChatSocial.getInstance().onResp(resp);
	}
}
