/*
 * Base for outgoing messages that carry an XMPPNode, whose XML is rendered and cached in setNode.
 * sendWithStatus queues this object on the EventHandlerThread handler, with the EventType ordinal
 * as what and the status in arg1. send and sendDelayed both pass status 2.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Message;

import com.meltavex.sdk.talk.xmpp.XMPPNode;

public abstract class IMessage<NODE extends XMPPNode> {

	private final EventType kType;

	private String mContent;

	private NODE mNode;

	private int mRetryCount = 0;

	private final boolean mNeedRetry;

	public IMessage(NODE node, EventType type, boolean needRetry) {

		mNeedRetry = needRetry;

		kType = type;

		setNode(node);

	}

	public IMessage(NODE node, EventType type) {
		this(node, type, false);
	}

	public final String getContent() {
		return mContent;
	}

	public final NODE getNode() {
		return mNode;
	}

	public final void setNode(NODE node) {
		this.mNode = node;
		// finishSetValues runs before toXMLString. A null node, including one passed to a
		// constructor, throws NullPointerException here.
		this.mNode.finishSetValues();
		this.mContent = node.toXMLString();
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

	public final void sendWithStatus(int status,  int delayTime ) {
		// The handler is read from INSTANCE only after getMessage, which may have rebuilt it.
		Message m = EventHandlerThread.getMessage(kType);
		m.obj = this ;
		m.arg1 = status;
		EventHandlerThread.INSTANCE.mHandler.sendMessageDelayed(m , delayTime ) ;
	}

	public final void sendWithStatus(int status) {
		sendWithStatus( status, 0) ;
	}
	
	public final void retry() {
		// Because of the pre-increment, the first retry reports 1 and the third reports 3.
		// needRetry is not consulted here.
		onRetry(++mRetryCount);
	}

	public final boolean needRetry() {
		return mNeedRetry ;
	}
	
	public abstract void onStatusChanged(int newStatus);
	
	public abstract void onRetry(int retryCount);
	
}
