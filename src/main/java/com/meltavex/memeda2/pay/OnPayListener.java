/*
 * Callback for a payment's outcome: success, failure with message, or cancel.
 */
package com.meltavex.memeda2.pay;

public interface OnPayListener {

	public void onPaySuccess();

	public void onPayFail(String msg);

	public void onPayCancel();

}
