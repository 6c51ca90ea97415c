/*
 * Enum singleton that owns one background HandlerThread and a ByteStringEventHandler bound to its
 * looper. getMessage rebuilds both if the thread is missing or no longer alive, then returns a
 * Message aimed at the current handler.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.meltavex.sdk.talk.utils.T;

public enum  ByteStringEventHandlerThread {
	
	INSTANCE ;
	
	private static final String NAME = "talk_byte_string_events" ;
	public HandlerThread mThread ;
	public Handler mHandler ;
	ByteStringEventHandlerThread() {
		init() ;
		T.v("start EVENT THREAD") ;
	}
	
	private void init() {
		mThread = new HandlerThread(NAME) ;
		mThread.start() ;
		// start() has to come before getLooper(). getLooper returns null for a thread that is not
		// alive, and otherwise waits until the looper is ready.
		mHandler = new ByteStringEventHandler(mThread.getLooper()) ;
	}
	
	public static Message getMessage(){
		// 如果这时有人停掉了线程(new Thread()可能失败)，需要重新创建
		if( INSTANCE.mThread == null || INSTANCE.mThread.isAlive() == false){
			INSTANCE.init() ;
		}
		
		final Message msg = INSTANCE.mHandler.obtainMessage() ;
		// 设置Target
		if( msg.getTarget() != INSTANCE.mHandler ){
			T.w("GET MESSAGE.target != INSTANCE.mHandler!!!!!!!!!!") ;
		}
		// The target is set explicitly even though obtainMessage normally sets it already, so the
		// Message always points at the handler that was current at this call.
		msg.setTarget(INSTANCE.mHandler) ;
		return msg ;
	}
	
}
