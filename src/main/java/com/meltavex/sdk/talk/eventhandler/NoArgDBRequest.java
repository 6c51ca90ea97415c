/*
 * Adapter for requests with no argument and no result. The argument is null, dbOperation(Object)
 * calls the no-arg version and returns null, and the finish callback is a final no-op.
 */
package com.meltavex.sdk.talk.eventhandler;

import com.meltavex.sdk.talk.db.orm.Model;

/** 无返回值的数据库请求 */
public abstract class NoArgDBRequest extends DBRequest<Model, Object> {
	public NoArgDBRequest() {
		super(null);
	}

	public final Model dbOperation(Object arg) {
		dbOperation() ;
		return null;
	}
	
	@Override
	public final void onDbOperationFinish(Object arg, Model model) {
		
	}

	public abstract void dbOperation() ;
	
}
