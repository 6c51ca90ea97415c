package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.sdk.talk.eventhandler.actions.StringActionEvent;
import com.meltavex.sdk.talk.utils.T;

/**
 * Runs every message of its thread on a StringActionEvent. A runtime exception from an action is
 * logged, so the thread keeps serving the queue.
 */
public class StringEventHandler extends Handler {

	private final StringActionEvent mEvent = new StringActionEvent();

	public StringEventHandler(Looper looper) {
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
