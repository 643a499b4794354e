/*
 * Holds one Firebase Analytics handle in a static field, which stays null until init is called.
 */
package com.proxy.shadowsocks.utils;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    public static FirebaseAnalytics analytics;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }
}
