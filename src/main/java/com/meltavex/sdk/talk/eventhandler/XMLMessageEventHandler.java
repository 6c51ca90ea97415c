/*
 * Hands every message that reaches this handler's looper thread to a single XMLMessageActionEvent,
 * which is created with the handler and shared by all its messages.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.sdk.talk.eventhandler.actions.XMLMessageActionEvent;

/**
 * Runs every message of its thread on a XMLMessageActionEvent.
 */
public class XMLMessageEventHandler extends Handler {

	private final XMLMessageActionEvent mEvent = new XMLMessageActionEvent();

	public XMLMessageEventHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		mEvent.handlerMessage(msg);
	}
}
