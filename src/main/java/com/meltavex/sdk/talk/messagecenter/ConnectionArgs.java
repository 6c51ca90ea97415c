package com.meltavex.sdk.talk.messagecenter;

/**
 * Settings handed to a new Connection.
 */
public class ConnectionArgs {

	public final SocketArgs mSocketArgs = new SocketArgs();

	/**
	 * Socket settings read by index through getValue.
	 */
	public static class SocketArgs {
		/** Index of the socket read timeout, in ms. */
		public static final int SOCKET_TIMEOUT = 0;
		/**
		 * Index of the heart-beat period, in ms. It stays well under the five minutes after which
		 * a connection that received nothing counts as dead (SocketConnection.MIN_TIME_OUT).
		 */
		public static final int HEART_BEAT_PERIOD = 1;

		private final int[] mValues = { 30 * 1000, 3 * 60 * 1000 };

		public int getValue(int index) {
			return mValues[index];
		}
	}
}
