/*
 * Stand-in for com.google.android.gms.ads.appopen.AppOpenAd (Google Mobile Ads SDK), used by
 * org.welneto.televolution.util.AppOpenAdManager. load answers on the main thread with
 * onAdFailedToLoad (no fill); with MobileAds.setTestAdsLoaded(true) it delivers an ad, whose
 * show(activity) then runs onAdShowedFullScreenContent and onAdDismissedFullScreenContent on the
 * main thread.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public class AppOpenAd {

    private FullScreenContentCallback fullScreenContentCallback;

    protected AppOpenAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final AppOpenAdLoadCallback loadCallback) {
        MobileAds.answerLoad(() -> loadCallback.onAdLoaded(new AppOpenAd()), loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        MobileAds.showFullScreen(() -> fullScreenContentCallback);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
