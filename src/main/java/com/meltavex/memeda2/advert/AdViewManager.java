/*
 * Shows banner and interstitial ads over the current Unity activity, keeping one banner view and
 * one interstitial manager reference in static fields. Every public method throws unless called on
 * the main thread. The two showing flags record what the caller last asked for, and the SDK
 * display callbacks read them so that an ad arriving after a dismiss is hidden instead of shown.
 */
package com.meltavex.memeda2.advert;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.kyview.AdViewLayout;
import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;
import com.kyview.interfaces.AdViewInterface;
import com.kyview.screen.interstitial.AdInstlManager;
import com.meltavex.memeda2.utils.Methods;
import com.unity3d.player.UnityPlayer;

/**
 * 广告相关接口
 * 
 */
public class AdViewManager {

	/**
	 * Created on the first bannerAddAndShow call and never cleared, so later calls only toggle its
	 * visibility.
	 */
	private static AdViewLayout mAdViewLayout = null;
	private static AdInstlManager mAdInstManager = null;
	private static boolean isBannerShowing = false;
	private static boolean isInstlShowing = false;
	static {
		// Runs once on class load, before any ad view is built, so these modes apply to every
		// banner and interstitial.
		AdViewTargeting.setUpdateMode(AdViewTargeting.UpdateMode.EVERYTIME);
		AdViewTargeting.setBannerSwitcherMode(AdViewTargeting.BannerSwitcher.CANCLOSED);
		AdViewTargeting.setInstlSwitcherMode(AdViewTargeting.InstlSwitcher.CANCLOSED);
	}

	public static void bannerAddAndShow(String appId,
			final OnBannerListener listener) {
		if (!Methods.isMainThread()) {
			throw new RuntimeException("main thread only");
		}

		// A repeat call reuses the existing view and ignores the new appId and listener.
		if (mAdViewLayout != null) {
			showBanner();
		} else {
			// Set before the view exists so that onDisplayAd, which may fire later, treats the
			// first ad as wanted.
			isBannerShowing = true;
			mAdViewLayout = new AdViewLayout(UnityPlayer.currentActivity, appId);
			mAdViewLayout.setAdViewInterface(new AdViewInterface() {

				@Override
				public void onClickAd() {
					if (listener != null) {
						listener.onBannerClick();
					}
				}

				// If dismissBanner ran before the SDK delivered an ad, the view stays hidden and
				// onBannerShow is not sent.
				@Override
				public void onDisplayAd() {
					// when returned, but now not show, so cached
					if (!isBannerShowing) {
						isBannerShowing = false;
						mAdViewLayout.setVisibility(View.GONE);
					} else {
						if (listener != null) {
							listener.onBannerShow();
						}
					}
				}

				@Override
				public void onClosedAd() {
					mAdViewLayout.setVisibility(View.GONE);
					isBannerShowing = false;

					if (listener != null) {
						listener.onBannerClose();
					}
				}

			});

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			UnityPlayer.currentActivity.addContentView(mAdViewLayout, params);
		}
	}

	public static void showBanner() {
		if (!Methods.isMainThread()) {
			throw new RuntimeException("banner main thread only");
		}
		if (mAdViewLayout != null) {
			isBannerShowing = true;
			mAdViewLayout.setVisibility(View.VISIBLE);
		}
	}

	public static void dismissBanner() {
		if (!Methods.isMainThread()) {
			throw new RuntimeException("main thread only");
		}
		if (mAdViewLayout != null) {
			isBannerShowing = false;
			mAdViewLayout.setVisibility(View.GONE);
		}
	}

	public static void showInstal(String appId, final OnInstlListener listener) {
		if (!Methods.isMainThread()) {
			throw new RuntimeException("instl main thread only");
		}
		isInstlShowing = true;
		Log.w("Unity", "showInstal");
		// Each call builds a new manager and overwrites the field, so dismissInstal acts only on
		// the latest one.
		mAdInstManager = new AdInstlManager(UnityPlayer.currentActivity, appId);
		mAdInstManager.setAdViewInterface(new AdInstlInterface() {

			@Override
			public void onReceivedAdFailed(String message) {
				if (listener != null) {
					listener.onInstlFail(message);
				}
			}

			@Override
			public void onReceivedAd(int type, View adView) {
				if (listener != null) {
					listener.onInstlReceive();
				}
			}

			// Same guard as the banner: a dismiss that came before display closes the ad at once
			// without calling onInstlShow.
			@Override
			public void onDisplayAd() {
				// when returned, but now not show, so cached
				if (!isInstlShowing) {
					isInstlShowing = false;
					mAdInstManager.AdDismiss();
					return;
				}
				if (listener != null) {
					listener.onInstlShow();
				}
			}

			@Override
			public void onClickAd() {
				if (listener != null) {
					listener.onInstlClick();
				}
			}

			@Override
			public void onAdDismiss() {
				isInstlShowing = false;
				if (listener != null) {
					listener.onInstlClose();
				}
			}

		});
		mAdInstManager.requestAndshow();
	}

	public static void dismissInstal() {
		if (!Methods.isMainThread()) {
			throw new RuntimeException("instl main tread only");
		}
		isInstlShowing = false;
		if (mAdInstManager != null) {
			mAdInstManager.AdDismiss();
		}
	}

}
