/*
 * Applies one of two bundled typefaces to a TextView and returns the same view so calls can be
 * chained. A null view is returned unchanged, and the font file is loaded from assets again on
 * every call.
 */
package com.proxy.shadowsocks.utils;

import android.graphics.Typeface;
import android.widget.TextView;

import com.proxy.shadowsocks.base.BaseApplication;

public class FontUtil {

    public static TextView applyAntonFont(TextView tv) {

        Typeface tf = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), "fonts/Anton-Regular.ttf");
        if (tv != null) {
            tv.setTypeface(tf);
        }

        return tv;
    }

    public static TextView applyRalewayFont(TextView tv) {

        Typeface tf = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), "fonts/Raleway-ExtraLight.ttf");
        if (tv != null) {
            tv.setTypeface(tf);
        }

        return tv;
    }
}
