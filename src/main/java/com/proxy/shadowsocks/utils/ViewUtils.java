package com.proxy.shadowsocks.utils;

import android.view.View;

public class ViewUtils {

    /** The height the view asks for when measured without limits. */
    public static int measureHeight(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return view.getMeasuredHeight();
    }
}
