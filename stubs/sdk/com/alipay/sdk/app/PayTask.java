/*
 * Stand-in for the Alipay SDK's PayTask. There is no payment service: every order is answered
 * unpaid, in Alipay's result form resultStatus={4000};memo={reason};result={}.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** Pays the order (blocking; call it off the main thread) and answers the result text. */
    public String pay(String orderInfo) {
        String memo;
        if (mActivity == null) {
            memo = "no activity to pay from";
        } else if (orderInfo == null || orderInfo.length() == 0) {
            memo = "empty order";
        } else {
            memo = "no payment service, order not paid";
        }
        return "resultStatus={4000};memo={" + memo + "};result={}";
    }
}
