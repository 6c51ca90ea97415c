/*
 * Hands every message that reaches this handler's looper thread to a single ByteStringActionEvent,
 * which is created with the handler and shared by all its messages.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.sdk.talk.eventhandler.actions.ByteStringActionEvent;

/**
 * Runs every message of its thread on a ByteStringActionEvent.
 */
public class ByteStringEventHandler extends Handler {

	private final ByteStringActionEvent mEvent = new ByteStringActionEvent();

	public ByteStringEventHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		mEvent.handlerMessage(msg);
	}
}
