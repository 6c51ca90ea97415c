package com.meltavex.sdk.talk.messagecenter;

import com.meltavex.sdk.talk.utils.T;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Reconnects through ConnectionManager.start() on its own thread. Each attempt raises
 * Connection.sReconnectCount (onConnectReady sets it back to 0) and the delay doubles with it:
 * 2 s, 4 s, 8 s ... up to 2 minutes. At most one reconnect is pending at a time.
 */
public final class ReconnectStrategyImpl implements IReconnectStrategy {

	private static final long BASE_DELAY = 2 * 1000L;
	private static final long MAX_DELAY = 2 * 60 * 1000L;

	private static ReconnectStrategyImpl sInstance;

	private final ScheduledExecutorService mExecutor = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "talk_reconnect");
					thread.setDaemon(true);
					return thread;
				}
			});
	private ReconnectTask mPendingTask;
	private ScheduledFuture<?> mPendingFuture;

	private ReconnectStrategyImpl() {
	}

	public static synchronized ReconnectStrategyImpl getInstance() {
		if (sInstance == null) {
			sInstance = new ReconnectStrategyImpl();
		}
		return sInstance;
	}

	@Override
	public synchronized void beginReconnect(int type) {
		if (mPendingTask != null) {
			T.v("reconnect already pending");
			return;
		}
		Connection.sReconnectCount++;
		long delay = getDelay(Connection.sReconnectCount);
		T.v("reconnect(type %d) #%d in %d ms", type, Connection.sReconnectCount, delay);
		mPendingTask = new ReconnectTask();
		mPendingFuture = mExecutor.schedule(mPendingTask, delay, TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized void clearReconnectTask() {
		if (mPendingFuture != null) {
			mPendingFuture.cancel(false);
		}
		mPendingTask = null;
		mPendingFuture = null;
	}

	/** BASE_DELAY doubled for each earlier attempt, capped at MAX_DELAY. */
	static long getDelay(int count) {
		int shift = Math.min(Math.max(count - 1, 0), 6);
		return Math.min(BASE_DELAY << shift, MAX_DELAY);
	}

	private class ReconnectTask implements Runnable {
		@Override
		public void run() {
			synchronized (ReconnectStrategyImpl.this) {
				// A task that was cleared but had already started does nothing.
				if (mPendingTask != this) {
					return;
				}
				mPendingTask = null;
				mPendingFuture = null;
			}
			try {
				ConnectionManager.start();
			} catch (RuntimeException e) {
				T.exception(e);
			}
		}
	}
}
