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
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class AppOpenAd {

    private FullScreenContentCallback fullScreenContentCallback;

    protected AppOpenAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final AppOpenAdLoadCallback loadCallback) {
        final boolean loaded = MobileAds.isTestAdsLoaded();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loaded) {
                loadCallback.onAdLoaded(new AppOpenAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
