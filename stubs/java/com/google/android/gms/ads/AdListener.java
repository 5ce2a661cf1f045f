/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK). Only the callbacks
 * the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
