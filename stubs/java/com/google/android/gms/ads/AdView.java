/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK): a plain FrameLayout
 * that shows nothing. loadAd answers on the main thread, to the listener set at that moment:
 * onAdFailedToLoad (no fill), or onAdLoaded when MobileAds.setTestAdsLoaded(true) is on.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // The answer goes to the listener set when it arrives.
        MobileAds.answerLoad(() -> {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }, error -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }
}
