package com.google.android.gms.ads;

/** Stand-in for the ads SDK's AdListener (no ad network here): the callbacks the app overrides. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
