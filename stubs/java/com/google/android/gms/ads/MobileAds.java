/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, play-services-ads),
 * which no registry here serves. Only the members the app calls, plus one switch for tests.
 *
 * No ad server answers here: every load (AdView.loadAd, InterstitialAd.load, AppOpenAd.load)
 * answers on the main thread with onAdFailedToLoad(LoadAdError 3, "No fill.").
 *
 * Test switch: MobileAds.setTestAdsLoaded(true) makes every later load answer onAdLoaded
 * instead, and show(activity) on a loaded full-screen ad then runs its FullScreenContentCallback
 * as an ad that is shown and dismissed (onAdShowedFullScreenContent, then
 * onAdDismissedFullScreenContent). Only a test's own call sets it; the value is static, so a test
 * that sets it puts it back with setTestAdsLoaded(false).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class MobileAds {

    private static volatile boolean testAdsLoaded = false;

    private MobileAds() {
    }

    /**
     * Completa sempre: o listener recebe, na main thread, um status sem adapters.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final Map<String, AdapterStatus> adapters = Collections.emptyMap();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(() -> adapters);
            }
        });
    }

    /** Test switch (not in the real SDK): true makes loads deliver an ad. */
    public static void setTestAdsLoaded(boolean loaded) {
        testAdsLoaded = loaded;
    }

    /** Read by the stand-in's loaders (not in the real SDK). */
    public static boolean isTestAdsLoaded() {
        return testAdsLoaded;
    }

    /**
     * The stand-in's answer to every load (not in the real SDK): posted on the main thread,
     * onLoaded when the test switch is on, else onFailed with "no fill".
     */
    public static void answerLoad(final Runnable onLoaded, final Consumer<LoadAdError> onFailed) {
        final boolean loaded = testAdsLoaded;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loaded) {
                onLoaded.run();
            } else {
                onFailed.accept(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    /**
     * show() of a loaded full-screen ad (not in the real SDK): posted on the main thread, the ad
     * is shown and dismissed.
     */
    public static void showFullScreen(final Supplier<FullScreenContentCallback> callbackSupplier) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = callbackSupplier.get();
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
