package com.meltavex.sdk.talk.messagecenter;

/**
 * Decides when a lost connection is tried again.
 */
public interface IReconnectStrategy {

	/**
	 * Schedules a reconnect after a connection of this type (Connection.SOCKET_TYPE or
	 * HTTP_TYPE) was lost.
	 */
	void beginReconnect(int type);

	/** Cancels a reconnect that has not run yet. */
	void clearReconnectTask();
}
