/*
 * Caches a context's screen metrics in static fields so layout code can read them and convert
 * between dp and px. The fields stay zero until init runs, so pxToDp divides by zero before then.
 */
package com.proxy.shadowsocks.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public static float density;// 屏幕密度像素比例，0.75/1.0/1.5/2.0
    public static int densityDpi;// 屏幕密度（120/160/240/320）
    public static int screenWidth;// 屏幕宽度(px)
    public static int screenHeight;// 屏幕高度(px)
    public static float scaledDensity;// 显示字体缩放
    public static float screenWidthDp;// 屏幕宽度(dp)
    public static float screenHeightDp;// (dp)
    public static int statusBarHeight;// (px)
    public static int extraOffset;

    public static float pxToDp(int px) {
        return px / density;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 11 dp at density 1.5 is 16.5,
        // plus 0.5 gives 17.
        return (int) (density * dp + 0.5);
    }

    public static void init(Context context) {
        if (context == null || context.getResources() == null) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        densityDpi = dm.densityDpi;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        scaledDensity = dm.scaledDensity;
        screenWidthDp = pxToDp(screenWidth);
        screenHeightDp = pxToDp(screenHeight);
        statusBarHeight = getStatusBarHeight(context);
        extraOffset = 0;
    }

    /**
     * Looks up the internal status_bar_height dimension by reflection and converts it to pixels.
     * Any exception is printed and 0 is returned.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }
}
