package com.meltavex.sdk.talk.eventhandler;

import android.os.Message;

/**
 * One kind of event, run on an event handler thread.
 */
public abstract class AbstractEvent {

	public abstract void handlerMessage(Message message);

}
