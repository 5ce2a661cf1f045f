/*
 * Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK). Here it only
 * reports "no fill" (code 3, "No fill."), since no ad server answers.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
