/*
 * Hands every message that reaches this handler's looper thread to a single StringActionEvent,
 * which is created with the handler and shared by all its messages.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.sdk.talk.eventhandler.actions.StringActionEvent;

/**
 * Runs every message of its thread on a StringActionEvent.
 */
public class StringEventHandler extends Handler {

	private final StringActionEvent mEvent = new StringActionEvent();

	public StringEventHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		mEvent.handlerMessage(msg);
	}
}
