/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK). Holds the sizes the
 * app names, in dp. The anchored adaptive size keeps the given width and takes a height of
 * width / 6.4 (320 dp gives 50 dp), kept between 50 and 90 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    // -1 = largura total, -2 = altura automática, como no SDK
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int height = Math.round(width / 6.4f);
        return new AdSize(width, Math.max(50, Math.min(90, height)));
    }
}
