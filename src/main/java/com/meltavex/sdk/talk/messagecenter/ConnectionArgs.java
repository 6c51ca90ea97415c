package com.meltavex.sdk.talk.messagecenter;

/**
 * Settings handed to a new Connection.
 */
public class ConnectionArgs {

	public final SocketArgs mSocketArgs = new SocketArgs();

	/**
	 * Socket settings read by index through getValue: 0 the socket read timeout, 1 the heart-beat
	 * period, in ms. The period stays well under the five minutes after which a connection that
	 * received nothing counts as dead (SocketConnection.MIN_TIME_OUT).
	 */
	public static class SocketArgs {
		private final int[] mValues = { 30 * 1000, 3 * 60 * 1000 };

		public int getValue(int index) {
			return mValues[index];
		}
	}
}
