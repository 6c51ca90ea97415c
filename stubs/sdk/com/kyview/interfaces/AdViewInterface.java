/*
 * Stand-in for the AdView SDK's AdViewInterface: hears a banner being shown, closed and clicked.
 */
package com.kyview.interfaces;

public interface AdViewInterface {
    void onDisplayAd();

    void onClosedAd();

    void onClickAd();
}
