/*
 * Base for database requests. It holds one argument from construction, dbOperation produces a
 * model that onDbOperationFinish later receives, and by default it needs no transaction.
 */
package com.meltavex.sdk.talk.eventhandler;

/** 数据库操作请求 */
public abstract class DBRequest<MODEL, ARG> {

	final ARG kArg;

	public DBRequest(ARG arg) {
		kArg = arg;
	}

	public ARG getArg() {
		return kArg;
	}

	/**
	 * 任务的初始入口
	 * 
	 * @param arg
	 *            执行任务所需的参数
	 * @return 本次操作读到的Model
	 */
	public abstract MODEL dbOperation(ARG arg);

	/** 数据库操作完成后被调用 */
	public abstract void onDbOperationFinish(ARG arg, MODEL model) ;

	/**
	 * 返回任务是否需要用事务来执行
	 */
	public boolean needTransaction() {
		return false;
	}

}
