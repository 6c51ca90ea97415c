package com.meltavex.memeda2.advert;

public interface OnInstlListener{
	//only receive when show, not the same as interface method
	//method is receive broadcast, maybe not show immediatley
	//broadcast you are re-show now, re-show immediatley
	void onInstlReceive();
	/**
	 * The message is passed on unchanged from the SDK failure callback.
	 */
	void onInstlFail(String message);
	void onInstlShow();
	void onInstlClick();
	void onInstlClose();
}
