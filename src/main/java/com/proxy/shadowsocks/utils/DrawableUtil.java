/*
 * Loads drawables from the app's resources, either by id or by a name resolved at runtime, and
 * picks flag backgrounds for country codes.
 */
package com.proxy.shadowsocks.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.Random;

public class DrawableUtil {

    public static Drawable getDrawableById(Context context, int resId){
        Context ctx=context.getApplicationContext();
        // Uses ContextCompat from API 21 up and the older Resources call below that.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                ContextCompat.getDrawable(ctx, resId) :
                ctx.getResources().getDrawable(resId);
    }

    public static Drawable getCountryFlag(Context context,String countryCode){
        Drawable drawable = null;
        try {
            // US alternates between two images: a random 0 or 1 is appended, so "US" becomes
            // country_bg_us0 or country_bg_us1, while "DE" becomes country_bg_de.
            if (countryCode.equalsIgnoreCase("US")){
                countryCode = countryCode + new Random().nextInt(2);
            }
            String name = "country_bg_"+countryCode;
            drawable = getDrawableById(context,getResourceId(context, name.toLowerCase()));
        } catch (Exception e) {
            // A null code or a missing resource ends up here, and the method returns null instead
            // of throwing.
            e.printStackTrace();
        }
        return drawable;
    }

    public static Drawable getDrawableByName(Context context,String name) {
        Drawable drawable = null;
        try {
            drawable = getDrawableById(context,getResourceId(context, name.toLowerCase()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }
    private static int getResourceId(Context context, String resname){
        Context ctx=context.getApplicationContext();
        // Returns 0 when no drawable has that name.
        return ctx.getResources().getIdentifier(resname,"drawable",ctx.getPackageName());
    }
}
