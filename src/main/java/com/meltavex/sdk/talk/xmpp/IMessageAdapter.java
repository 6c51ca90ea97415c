/*
 * Wraps one of three protobuf chat types, Msg, SN or SR, behind IMessageNode. The constructor used
 * sets a flag, and each getter reads from the matching object. For SN, the max id stands in for
 * the message id, the last id and the local id.
 */
package com.meltavex.sdk.talk.xmpp;

import client.net.chat.Chat;

import com.google.protobuf.GeneratedMessage;

public class IMessageAdapter implements IMessageNode {
	private boolean isSr = false;
	private boolean isSn = false;
	private Chat.Msg msg;
	private Chat.SR sr;
	private Chat.SN sn;

	public IMessageAdapter(Chat.Msg msg) {
		this.msg = msg;
	}

	public IMessageAdapter(Chat.SN sn) {
		this.isSn = true;
		this.sn = sn;
	}

	public IMessageAdapter(Chat.SR sr) {
		this.isSr = true;
		this.sr = sr;
	}

	@Override
	public String getMsgId() {
		return this.isSr ? String.valueOf(sr.getMsgkey())
				: isSn ? String.valueOf(sn.getMaxid()) : String.valueOf(msg
						.getMsgkey());
	}

	@Override
	public String getLastMsgId() {
		return this.isSr ? String.valueOf(sr.getLastMsgKey()) : isSn ? String
				.valueOf(sn.getMaxid()) : String.valueOf(msg.getLastMsgkey());
	}

	public long getLocalId() {
		return this.isSr ? sr.getLocalid() : isSn ? sn.getMaxid() : msg
				.getLocalid();
	}

	public GeneratedMessage getNode() {
		// Returns whichever message was passed in, typed only as GeneratedMessage.
		return isSr ? sr : isSn ? sn : msg;
	}

}
