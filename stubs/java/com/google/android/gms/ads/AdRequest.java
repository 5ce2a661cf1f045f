/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK). The app only builds
 * an empty request with new AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest(Builder builder) {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
