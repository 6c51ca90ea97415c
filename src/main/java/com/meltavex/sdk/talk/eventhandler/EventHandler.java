package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs each message on the event of the EventType whose ordinal is msg.what.
 */
public class EventHandler extends Handler {

	private static final EventType[] TYPES = EventType.values();

	public EventHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		TYPES[msg.what].mEvent.handlerMessage(msg);
	}
}
