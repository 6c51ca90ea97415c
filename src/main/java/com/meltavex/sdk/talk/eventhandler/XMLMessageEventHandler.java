package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.sdk.talk.eventhandler.actions.XMLMessageActionEvent;
import com.meltavex.sdk.talk.utils.T;

/**
 * Runs every message of its thread on a XMLMessageActionEvent. A runtime exception from an action is
 * logged, so the thread keeps serving the queue.
 */
public class XMLMessageEventHandler extends Handler {

	private final XMLMessageActionEvent mEvent = new XMLMessageActionEvent();

	public XMLMessageEventHandler(Looper looper) {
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
