/*
 * Stand-in for the AdView SDK's AdInstlInterface: hears an interstitial ad being received (or
 * not), shown, clicked and dismissed.
 */
package com.kyview.interfaces;

import android.view.View;

public interface AdInstlInterface {
    void onReceivedAdFailed(String message);

    void onReceivedAd(int type, View adView);

    void onDisplayAd();

    void onClickAd();

    void onAdDismiss();
}
