/*
 * Enum singleton that owns the background HandlerThread and the EventHandler bound to its looper.
 * getMessage recreates both when the thread is null or dead, and returns a Message whose what is
 * the EventType ordinal.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.meltavex.sdk.talk.utils.T;

public enum EventHandlerThread {
	
	INSTANCE;
	
	private static final String NAME = "talk_events" ;
	public HandlerThread mThread ;
	public Handler mHandler ;
	EventHandlerThread() {
		init() ;
		T.v("start EVENT THREAD") ;
	}
	
	private void init() {
		mThread = new HandlerThread(NAME) ;
		mThread.start() ;
		// The thread must already be started here, because getLooper returns null for a thread
		// that is not alive.
		mHandler = new EventHandler(mThread.getLooper()) ;
	}
	
	public static Message getMessage( final EventType type ){
		// 如果这时有人停掉了线程(new Thread()可能失败)，需要重新创建
		if( INSTANCE.mThread == null || INSTANCE.mThread.isAlive() == false){
			// init replaces both fields, so Handler references taken before this point still hold
			// the old thread's looper.
			INSTANCE.init() ;
		}
		
		// The ordinal becomes Message.what. For example, DB is the third constant and yields what
		// == 2, and CONNECTION yields 3.
		final Message msg = INSTANCE.mHandler.obtainMessage(type.ordinal() ) ;
		// 设置Target
		if( msg.getTarget() != INSTANCE.mHandler ){
			T.w("GET MESSAGE.target != INSTANCE.mHandler!!!!!!!!!!") ;
		}
		msg.setTarget(INSTANCE.mHandler) ;
		return msg ;
	}
	
}
