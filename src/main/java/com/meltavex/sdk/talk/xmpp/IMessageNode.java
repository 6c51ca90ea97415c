package com.meltavex.sdk.talk.xmpp;

/**
 * A message that carries the server's message key and the key of the message before it.
 */
public interface IMessageNode {

	String getMsgId();

	String getLastMsgId();
}
