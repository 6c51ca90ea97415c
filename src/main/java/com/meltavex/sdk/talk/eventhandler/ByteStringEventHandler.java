package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.sdk.talk.eventhandler.actions.ByteStringActionEvent;
import com.meltavex.sdk.talk.utils.T;

/**
 * Runs every message of its thread on a ByteStringActionEvent. A runtime exception from an action is
 * logged, so the thread keeps serving the queue.
 */
public class ByteStringEventHandler extends Handler {

	private final ByteStringActionEvent mEvent = new ByteStringActionEvent();

	public ByteStringEventHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			mEvent.handlerMessage(msg);
		} catch (RuntimeException e) {
			T.exception(e);
		}
	}
}
