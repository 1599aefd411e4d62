/*
 * Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (a remote ad
 * service). The stand-in AdView and InterstitialAd call it on the main looper.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
