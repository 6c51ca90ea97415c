package com.meltavex.memeda2.advert;

public interface OnBannerListener{
	//only receive when show, not the same as interface method
	//method is receive broadcast, maybe not show immediatley
	//broadcast you are re-show now, re-show immediatley
	void onBannerShow();
	void onBannerClick();
	/**
	 * Sent after the banner is hidden and its showing flag cleared.
	 */
	void onBannerClose();
}
