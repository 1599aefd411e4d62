/*
 * Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (a remote ad
 * service). There is no service to start, so initialize does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
