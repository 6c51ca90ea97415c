/*
 * Routes a payment to one of two SDKs by a numeric way code and reports the outcome through an
 * OnPayListener. Codes 1 to 3 go through the carrier billing SDK, whose callback result codes map
 * to success, failure or cancel. Code 4 runs the PayTask flow and maps its status text instead.
 * With a null listener the payment still runs but nothing is reported.
 */
package com.meltavex.memeda2.pay;

import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.meltavex.memeda2.AliPayResult;
import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.utils.ResourcesParser;
import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

public class PayManager {

	private static final int CHINA_MOBILE_PAY = 1;
	private static final int CHINA_UNICOM_PAY = 2;
	private static final int CHINA_TELECOM_PAY = 3;
	private static final int ALI_PAY = 4;

	public static void init() {
		// Registers the billing SDK with the application context; the listener given here only
		// logs, since each pay call supplies its own.
		Utils.getInstances().initSDK(Memeda2Application.mApplication, new Utils.UnipayPayResultListener() {

			@Override
			public void PayResult(String payCode, int result, int callbackType, String error) {
				Log.d("jdoe", "arg0:" + payCode + ";arg1:" + result + "arg2:" + error);

			}
		});

	}

	/**
	 * Any code other than 1 to 4 reaches default, so nothing is paid and the listener is never
	 * called.
	 */
	public static void pay(int payWay, String payInfo, OnPayListener listener) {
		switch (payWay) {
		case CHINA_MOBILE_PAY:
			chinaMobilePay(payInfo, listener);
			break;
		case CHINA_UNICOM_PAY:
			chinaUnicomPay(payInfo, listener);
			break;
		case CHINA_TELECOM_PAY:
			chinaTelecomPay(payInfo, listener);
			break;
		case ALI_PAY:
			aliPay(payInfo, listener);
			break;

		default:
			break;
		}

	}

	/**
	 * PayTask.pay returns only once the payment flow ends, so the listener is called on the same
	 * thread that called pay.
	 */
	private static void aliPay(String payInfo, OnPayListener listener) {
		// 构造PayTask 对象
		PayTask alipay = new PayTask(UnityPlayer.currentActivity);
		// 调用支付接口，获取支付结果
		String result = alipay.pay(payInfo);
		if (listener != null) {
			AliPayResult payResult = new AliPayResult(result);
			// The status text must be numeric or parseInt throws; 9000 maps to success, 6001 to
			// cancel, and any other status to a localized failure text.
			int resultStatus = Integer.parseInt(payResult.getResultStatus());
			switch (resultStatus) {
			case 9000:
				listener.onPaySuccess();
				break;
			case 6001:
				listener.onPayCancel();
				break;
			default:
				listener.onPayFail(UnityPlayer.currentActivity.getString(ResourcesParser.getInstance(
						UnityPlayer.currentActivity).getStringId("ali_pay_fail")));
				break;
			}
		}
	}

	private static void chinaMobilePay(String payInfo, final OnPayListener listener) {
		Utils.getInstances().pay(MemedaMainActivity.memedaActivity, payInfo,
				new Utils.UnipayPayResultListener() {

					@Override
					public void PayResult(String payCode, int result, int callbackType, String error) {
						if (listener != null) {
							// Result 1 maps to success, 2 to failure carrying the SDK's error
							// text, 3 to cancel; any other code reaches no callback.
							switch (result) {
							case 1:
								listener.onPaySuccess();
								break;
							case 2:
								listener.onPayFail(error);
								break;
							case 3:
								listener.onPayCancel();
								break;
							default:
								break;
							}
						}

					}
				});
	}

	// All three operators pay through the same billing SDK call.
	private static void chinaUnicomPay(String payInfo, OnPayListener listener) {
		chinaMobilePay(payInfo, listener);
	}

	private static void chinaTelecomPay(String payInfo, OnPayListener listener) {
		chinaMobilePay(payInfo, listener);
	}

}
