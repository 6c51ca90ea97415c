/*
 * Base for outgoing messages whose body is a protobuf GeneratedMessage. Unlike IMessage, it stores
 * the body unchanged and serializes it again on every getContent call. Sending works the same way:
 * the object goes in Message.obj with the status in arg1, and it is queued on the
 * EventHandlerThread handler under its EventType ordinal.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Message;

import client.net.Protocol;
import client.net.ProtocolFactory;

import com.google.protobuf.GeneratedMessage;

public abstract class IMessage2<NODE extends GeneratedMessage> {

	private final EventType kType;

	private NODE msgBody;

	private int mRetryCount = 0;

	private final boolean mNeedRetry;

	public IMessage2(NODE node, EventType type, boolean needRetry) {

		mNeedRetry = needRetry;

		kType = type;

		setNode(node);

	}

	public IMessage2(NODE node, EventType type) {
		this(node, type, false);
	}

	public final byte[] getContent() {
		byte[] ret = null;
		
		// A body that is already a Protocol.Packet is serialized directly. Any other body is
		// wrapped into a Packet by ProtocolFactory, and if that wrapping returns null, getContent
		// returns null.
		if( msgBody instanceof Protocol.Packet){
			ret = msgBody.toByteArray();
		} else {
			Protocol.Packet p = ProtocolFactory.getInstance().completeMessageBody(msgBody);
			if( p != null )
				ret = p.toByteArray();
		}
		return ret;
	}

	@Override
	public String toString() {
		return msgBody.toString();
	}
	
	public final NODE getNode() {
		return msgBody;
	}

	public final void setNode(NODE node) {
		this.msgBody = node;
	}

	public final void setStatus(int newStatus) {
		this.onStatusChanged(newStatus);
	}

	public final void send() {
		sendWithStatus(2, 0);
	}

	public final void sendDelayed(int delayTime) {
		sendWithStatus(2, delayTime);
	}

	public final void sendWithStatus(int status, int delayTime) {
		Message m = EventHandlerThread.getMessage(kType);
		m.obj = this;
		m.arg1 = status;
		EventHandlerThread.INSTANCE.mHandler.sendMessageDelayed(m, delayTime);
	}

	public final void sendWithStatus(int status) {
		sendWithStatus(status, 0);
	}

	public final void retry() {
		onRetry(++mRetryCount);
	}

	public final boolean needRetry() {
		return mNeedRetry;
	}

	public abstract void onStatusChanged(int newStatus);

	public abstract void onRetry(int retryCount);

}
