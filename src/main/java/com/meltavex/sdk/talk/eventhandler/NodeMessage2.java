/*
 * Concrete IMessage2 whose status and retry callbacks are empty; its constructor leaves needRetry
 * false.
 */
package com.meltavex.sdk.talk.eventhandler;

import com.google.protobuf.GeneratedMessage;

public class NodeMessage2<T extends GeneratedMessage> extends IMessage2<T> {

	public NodeMessage2(T node, EventType type) {
		super(node, type);
	}

	@Override
	public void onStatusChanged(int newStatus) {

	}

	@Override
	public void onRetry(int retryCount) {
		
	}
}
