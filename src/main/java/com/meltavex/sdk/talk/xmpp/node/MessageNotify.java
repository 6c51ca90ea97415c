package com.meltavex.sdk.talk.xmpp.node;

import com.meltavex.sdk.talk.xmpp.XMPPNode;

/**
 * A {@code <notify>} packet from the talk server; only parsed and dispatched.
 */
public class MessageNotify extends XMPPNode {

	public static final String NODE_NAME = "notify";

	public MessageNotify() {
		super();
	}

	@Override
	public String getNodeName() {
		return NODE_NAME;
	}
}
