/*
 * Database request whose completion callback moves to the main thread. onDbOperationFinish is
 * final and posts onDbOperationFinishInUI to a main-looper Handler created for each instance.
 */
package com.meltavex.sdk.talk.eventhandler;

import android.os.Handler;
import android.os.Looper;

/**
 * 一个特殊的DBRequest，它在数据库操作完成之后，会在UI线程中执行一个任务
 */
public abstract class DBInUiRequest<MODEL, ARG> extends DBRequest<MODEL, ARG> {

	public DBInUiRequest(ARG arg) {
		super(arg);
	}
	
	final Handler kUIHandler = new Handler(Looper.getMainLooper()) ;

	public final void onDbOperationFinish(final ARG arg , final MODEL model) {
		kUIHandler.post( new Runnable() {
			@Override
			public void run() {
				// Exceptions from the UI callback are caught and printed, so they never propagate
				// out of the posted Runnable.
				try{
					onDbOperationFinishInUI(arg , model) ;
				}catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}) ;
	}
	
	public abstract void onDbOperationFinishInUI(ARG arg , MODEL model) ;

}
