package com.google.android.gms.ads.formats;

/** Stand-in for the ads SDK's native ad (no ad network here): a plain ad with fixed texts. */
public class UnifiedNativeAd {
    private boolean destroyed;

    public String getHeadline() {
        return "Sample ad";
    }

    public String getBody() {
        return "A plain stand-in ad.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public void destroy() {
        destroyed = true;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
