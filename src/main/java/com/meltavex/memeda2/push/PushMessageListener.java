/*
 * Receives the params text of pushes arriving while the app is in foreground.
 */
package com.meltavex.memeda2.push;

public interface PushMessageListener {

	public void onReceiveMessage(String message);
}
