/*
 * Stand-in for com.google.android.gms.ads.initialization.AdapterStatus (Google Mobile Ads SDK).
 * Only the members the app calls.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {

    String getDescription();

    int getLatency();
}
