/*
 * Binds a native ad to its layout. The headline, body and call-to-action texts are copied from the
 * ad into the matching views, and each view is registered with the ad view for its role.
 * setNativeAd is called last, after all views are registered.
 */
package com.proxy.shadowsocks.utils;

import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import free.vpn.unblock.proxy.sailfish.pro.R;

/** Fills a native ad layout's views from the ad and hands the ad to its UnifiedNativeAdView. */
public class NativeAdPopulator {

    public static void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        TextView callToAction = adView.findViewById(R.id.ad_call_to_action);
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setNativeAd(nativeAd);
    }
}
