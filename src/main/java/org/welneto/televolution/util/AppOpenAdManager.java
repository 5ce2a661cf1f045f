package org.welneto.televolution.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads and shows one app-open ad. Created by AppController; Splash sets the load listener,
 * calls loadAd and, once loaded, showAdIfAvailable. Results arrive on the main thread.
 */
public class AppOpenAdManager {

    public static final String TAG = "AppOpenAdManager";

    // ID do anúncio App Open
    public static final String AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";

    public final Application application;
    public AppOpenAd appOpenAd;
    public AppOpenAdLoadListener loadListener;

    public interface AppOpenAdLoadListener {
        void onAdLoaded();

        void onAdFailedToLoad();
    }

    public interface AppOpenAdShowListener {
        void onAdDismissed();
    }

    public AppOpenAdManager(Application application) {
        this.application = application;
    }

    /**
     * A null listener stops further reports.
     */
    public void setLoadListener(AppOpenAdLoadListener listener) {
        this.loadListener = listener;
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    public void loadAd(Activity activity) {
        AppOpenAd.load(activity, AD_UNIT_ID, new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        Log.d(TAG, "App Open Ad carregado");
                        appOpenAd = ad;
                        if (loadListener != null) {
                            loadListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "App Open Ad falhou: " + loadAdError.getMessage());
                        appOpenAd = null;
                        if (loadListener != null) {
                            loadListener.onAdFailedToLoad();
                        }
                    }
                });
    }

    /**
     * The ad is used once. Without an ad, or when it fails to show, the listener hears
     * onAdDismissed at once so the caller moves on.
     */
    public void showAdIfAvailable(Activity activity, final AppOpenAdShowListener listener) {
        if (appOpenAd == null) {
            listener.onAdDismissed();
            return;
        }
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                appOpenAd = null;
                listener.onAdDismissed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.w(TAG, "App Open Ad não exibido: " + adError.getMessage());
                appOpenAd = null;
                listener.onAdDismissed();
            }
        });
        appOpenAd.show(activity);
    }
}
