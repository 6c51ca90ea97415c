/*
 * DBInUiRequest with a null argument and a null result. dbOperation(Object) runs the no-arg hook,
 * and the UI callback drops both values before calling the no-arg UI hook.
 */
package com.meltavex.sdk.talk.eventhandler;

// 无参数、无返回值的简化版DBInUiRequest
public abstract class SampleDBUIRequest extends DBInUiRequest<Object, Object> {

	public SampleDBUIRequest() {
		super(null);
	}

	@Override
	public void onDbOperationFinishInUI(Object arg, Object model) {
		onDbOperationFinishInUI();
	}

	@Override
	public Object dbOperation(Object arg) {
		dbOperation();
		return null;
	}

	public abstract void dbOperation();

	public abstract void onDbOperationFinishInUI();

}
