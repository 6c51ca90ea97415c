/*
 * Stand-in for the AdView SDK's interstitial AdInstlManager. There is no ad network: a request
 * "receives" a placeholder, one solid-colour box with the word "AD" ("TEST AD" in test run mode),
 * shown in the middle of the activity. requestAndshow answers on the main thread: onReceivedAd
 * then onDisplayAd (onReceivedAdFailed when the activity is finishing or the app id is empty);
 * a click on the box reports onClickAd; AdDismiss (or the close control, child 1 of the box, when
 * interstitials can be closed) removes it and reports onAdDismiss, on the main thread whatever
 * thread calls it.
 */
package com.kyview.screen.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;

public class AdInstlManager {

    /** Type given to onReceivedAd: the placeholder ad. */
    private static final int TYPE_PLACEHOLDER = 0;
    private static final int INSTL_COLOR = 0xFFEF6C00;

    private final Activity mActivity;
    private final String mAppId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdInstlInterface mAdInstlInterface;
    private boolean mRequested;
    private View mAdView;

    private final Runnable mReceive = new Runnable() {
        @Override
        public void run() {
            mRequested = false;
            if (mActivity == null || mActivity.isFinishing() || mAppId == null
                    || mAppId.length() == 0) {
                if (mAdInstlInterface != null) {
                    mAdInstlInterface.onReceivedAdFailed("no activity or app id for the ad");
                }
                return;
            }
            View adView = createAdView();
            if (mAdInstlInterface != null) {
                mAdInstlInterface.onReceivedAd(TYPE_PLACEHOLDER, adView);
            }
            float density = mActivity.getResources().getDisplayMetrics().density;
            mActivity.addContentView(adView, new FrameLayout.LayoutParams((int) (300 * density),
                    (int) (250 * density), Gravity.CENTER));
            mAdView = adView;
            if (mAdInstlInterface != null) {
                mAdInstlInterface.onDisplayAd();
            }
        }
    };

    public AdInstlManager(Activity activity, String appId) {
        mActivity = activity;
        mAppId = appId;
    }

    public void setAdViewInterface(AdInstlInterface adInstlInterface) {
        mAdInstlInterface = adInstlInterface;
    }

    /** Requests an ad and shows it once received; ignored while one is requested or shown. */
    public void requestAndshow() {
        if (mRequested || mAdView != null) {
            return;
        }
        mRequested = true;
        mHandler.post(mReceive);
    }

    /** Ends the ad: a pending request is dropped, a shown ad removed; either reports onAdDismiss. */
    public void AdDismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdDismiss();
                }
            });
            return;
        }
        if (mRequested) {
            mHandler.removeCallbacks(mReceive);
            mRequested = false;
        } else if (mAdView != null) {
            ViewGroup parent = (ViewGroup) mAdView.getParent();
            if (parent != null) {
                parent.removeView(mAdView);
            }
            mAdView = null;
        } else {
            return;
        }
        if (mAdInstlInterface != null) {
            mAdInstlInterface.onAdDismiss();
        }
    }

    private View createAdView() {
        float density = mActivity.getResources().getDisplayMetrics().density;
        FrameLayout box = new FrameLayout(mActivity);
        box.setBackgroundColor(INSTL_COLOR);
        box.setContentDescription("ad " + mAppId);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdInstlInterface != null) {
                    mAdInstlInterface.onClickAd();
                }
            }
        });

        TextView word = new TextView(mActivity);
        word.setText(AdViewTargeting.getRunMode() == AdViewTargeting.RunMode.TEST ? "TEST AD" : "AD");
        word.setTextColor(Color.WHITE);
        word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        box.addView(word, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        if (AdViewTargeting.getInstlSwitcherMode() == AdViewTargeting.InstlSwitcher.CANCLOSED) {
            TextView close = new TextView(mActivity);
            close.setText("X");
            close.setTextColor(Color.WHITE);
            close.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
            close.setContentDescription("close ad");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdDismiss();
                }
            });
            box.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }
        return box;
    }
}
