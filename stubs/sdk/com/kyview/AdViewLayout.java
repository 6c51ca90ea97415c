/*
 * Stand-in for the AdView SDK's banner AdViewLayout. There is no ad network: the banner is a
 * placeholder, one solid-colour bar with the word "AD" ("TEST AD" in test run mode). Being shown
 * (attached to a window and visible) reports onDisplayAd, once per showing; a click on the bar
 * reports onClickAd; the close control (child 1, when banners can be closed) reports onClosedAd.
 */
package com.kyview;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kyview.interfaces.AdViewInterface;

public class AdViewLayout extends FrameLayout {

    private static final int BANNER_COLOR = 0xFF1565C0;

    private AdViewInterface mAdViewInterface;
    private boolean mShowing;

    private final Runnable mReportDisplay = new Runnable() {
        @Override
        public void run() {
            if (mAdViewInterface != null) {
                mAdViewInterface.onDisplayAd();
            }
        }
    };

    public AdViewLayout(Activity activity, String appId) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;

        TextView face = new TextView(activity);
        face.setText(AdViewTargeting.getRunMode() == AdViewTargeting.RunMode.TEST ? "TEST AD" : "AD");
        face.setTextColor(Color.WHITE);
        face.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        face.setGravity(Gravity.CENTER);
        face.setBackgroundColor(BANNER_COLOR);
        addView(face, new LayoutParams((int) (320 * density), (int) (50 * density)));
        setContentDescription("ad " + appId);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdViewInterface != null) {
                    mAdViewInterface.onClickAd();
                }
            }
        });

        if (AdViewTargeting.getBannerSwitcherMode() == AdViewTargeting.BannerSwitcher.CANCLOSED) {
            TextView close = new TextView(activity);
            close.setText("X");
            close.setTextColor(Color.WHITE);
            close.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
            close.setContentDescription("close ad");
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdViewInterface != null) {
                        mAdViewInterface.onClosedAd();
                    }
                }
            });
            addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.RIGHT));
        }
    }

    public void setAdViewInterface(AdViewInterface adViewInterface) {
        mAdViewInterface = adViewInterface;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportDisplayIfShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hidden();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this) {
            if (visibility == VISIBLE) {
                reportDisplayIfShown();
            } else {
                hidden();
            }
        }
    }

    /** Reports a display (posted, as an ad network answers later) when newly shown. */
    private void reportDisplayIfShown() {
        if (!mShowing && getWindowToken() != null && getVisibility() == VISIBLE) {
            mShowing = true;
            post(mReportDisplay);
        }
    }

    private void hidden() {
        mShowing = false;
        removeCallbacks(mReportDisplay);
    }
}
