/*
 * Returns the current display width in pixels each time, with no caching.
 */
package com.proxy.shadowsocks.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtil {

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }
}
