package com.meltavex.sdk.talk.xmpp.node;

import com.meltavex.sdk.talk.xmpp.XMPPNode;

/**
 * A push from the talk server: {@code <push><msg>JSON, XML-escaped</msg></push>}. pushMsg is the
 * "msg" child; its value is the JSON text.
 */
public class PushMessage extends XMPPNode {

	public static final String NODE_NAME = "push";
	public static final String MSG_NODE_NAME = "msg";

	public XMPPNode pushMsg;

	public PushMessage() {
		super();
	}

	@Override
	public String getNodeName() {
		return NODE_NAME;
	}

	/** Takes pushMsg from the parsed "msg" child. */
	@Override
	public void finishSetValues() {
		super.finishSetValues();
		pushMsg = getChild(MSG_NODE_NAME);
	}
}
