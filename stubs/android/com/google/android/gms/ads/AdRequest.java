/*
 * Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK. The real SDK is a
 * remote ad service; the stand-in ads load nothing, so a request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
