/*
 * Callback that receives a pushed message as a single string.
 */
package com.meltavex.memeda2.push;

public interface OnPushMessageListener {

	public void onMessageReceiver(String msg);
}
