/*
 * Static helpers place a Google Mobile Ads banner of a chosen size into a LinearLayout and load
 * it. Every loader except loadMediumBannerAlways returns without doing anything when the boolean
 * noads is set in the private preferences file code. Failures fall back in a chain: the adaptive,
 * smart and medium loaders retry with the standard banner, the always variant retries with a smart
 * banner, and a failed standard banner hides the container. A loaded ad makes the container
 * visible.
 */
package app.images;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class BannerAdLoader {

    public static int bannerCount = 0;
    public int retryCount = 0;
    public boolean loaded = false;
    public Runnable pendingRetry;

    /**
     * Final fallback for the other loaders; it always takes the standard 320x50 banner path.
     */
    public static void loadBanner(Context context, String adUnitId, LinearLayout bannerContainer) {
        loadStandardBanner(context, adUnitId, bannerContainer);
    }

    /**
     * Converts screen width from pixels to dp for the adaptive size API; 1080 px at density 2.625
     * gives 411 dp after the int cast truncates. The SDK picks the height for that width in the
     * current orientation.
     */
    public static AdSize getAdaptiveBannerSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static void loadStandardBanner(Context context, String adUnitId, LinearLayout bannerContainer) {
        SharedPreferences sp = context.getSharedPreferences("code", context.MODE_PRIVATE);
        // With noads set, no view is added, so the container keeps whatever visibility it had.
        if (sp.getBoolean("noads", false)) {
            return;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        // Appends rather than replaces, so repeated calls or fallbacks into this method add more
        // views to the container.
        bannerContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // End of every fallback chain: a failed standard banner collapses the container
                // instead of retrying.
                bannerContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears the container first so only the adaptive view is present, then sizes it to the full
     * screen width via getAdaptiveBannerSize.
     */
    public static void loadAdaptiveBanner(Activity activity, String adUnitId, LinearLayout bannerContainer) {
        SharedPreferences sp = activity.getSharedPreferences("code", activity.MODE_PRIVATE);
        if (sp.getBoolean("noads", false)) {
            return;
        }

        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdaptiveBannerSize(activity));

        bannerContainer.removeAllViews();
        bannerContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                super.onAdFailedToLoad(error);
                // The adaptive view stays in the container and loadBanner adds a standard one
                // after it, in the same container.
                loadBanner(activity, adUnitId, bannerContainer);
            }
        });
    }

    /**
     * SMART_BANNER sizes itself to the screen width; on failure the standard banner is tried.
     */
    public static void loadSmartBanner(Context context, String adUnitId, LinearLayout bannerContainer) {
        SharedPreferences sp = context.getSharedPreferences("code", context.MODE_PRIVATE);
        if (sp.getBoolean("noads", false)) {
            return;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.SMART_BANNER);
        bannerContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                super.onAdFailedToLoad(error);
                loadBanner(context, adUnitId, bannerContainer);
            }
        });
    }

    /**
     * Medium rectangle, 300x250, gated by noads, with the standard banner as its fallback.
     */
    public static void loadMediumBanner(Context context, String adUnitId, LinearLayout bannerContainer) {
        SharedPreferences sp = context.getSharedPreferences("code", context.MODE_PRIVATE);
        if (sp.getBoolean("noads", false)) {
            return;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        bannerContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                super.onAdFailedToLoad(error);
                loadBanner(context, adUnitId, bannerContainer);
            }
        });
    }

    /**
     * Skips the noads check, so it always adds and loads a medium rectangle; its fallback goes to
     * loadSmartBanner, which does check the flag and may stop there.
     */
    public static void loadMediumBannerAlways(Context context, String adUnitId, LinearLayout bannerContainer) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        bannerContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                super.onAdFailedToLoad(error);
                loadSmartBanner(context, adUnitId, bannerContainer);
            }
        });
    }

    /**
     * Checks noads before delegating, and loadMediumBanner checks the same flag again; only
     * mediumBannerId is used as the ad unit.
     */
    public static void loadMediumBannerIfAllowed(Activity activity, String code1, LinearLayout adView2Container, String mediumBannerId) {
        SharedPreferences sp = activity.getSharedPreferences("code", activity.MODE_PRIVATE);
        if (sp.getBoolean("noads", false)) {
            return;
        }
        loadMediumBanner(activity, mediumBannerId, adView2Container);
    }
}
