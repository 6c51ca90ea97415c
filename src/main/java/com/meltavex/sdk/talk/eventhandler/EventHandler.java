package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.sdk.talk.utils.T;

/**
 * Runs each message on the event of the EventType whose ordinal is msg.what. A runtime exception
 * from an event is logged, so the thread keeps serving the queue.
 */
public class EventHandler extends Handler {

	private static final EventType[] TYPES = EventType.values();

	public EventHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			TYPES[msg.what].mEvent.handlerMessage(msg);
		} catch (RuntimeException e) {
			T.exception(e);
		}
	}
}
