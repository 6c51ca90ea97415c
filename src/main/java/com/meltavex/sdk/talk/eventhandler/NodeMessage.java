/*
 * Concrete IMessage whose status and retry callbacks are empty; its constructor leaves needRetry
 * false.
 */
package com.meltavex.sdk.talk.eventhandler;

import com.meltavex.sdk.talk.xmpp.XMPPNode;

public class NodeMessage<T extends XMPPNode> extends IMessage<T> {

	public NodeMessage(T node, EventType type) {
		super(node, type);
	}

	@Override
	public void onStatusChanged(int newStatus) {

	}

	@Override
	public void onRetry(int retryCount) {
		
	}
}
