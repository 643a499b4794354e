package com.proxy.shadowsocks.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.Random;

public class DrawableUtil {

    public static Drawable getDrawableById(Context context, int resId){
        Context ctx=context.getApplicationContext();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                ContextCompat.getDrawable(ctx, resId) :
                ctx.getResources().getDrawable(resId);
    }

    public static Drawable getCountryFlag(Context context,String countryCode){
        Drawable dd = null;
        try {
            if (countryCode.equalsIgnoreCase("US")){
                countryCode = countryCode + new Random().nextInt(2);
            }
            String name = "country_bg_"+countryCode;
            dd = getDrawableById(context,getResourceId(context, name.toLowerCase()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dd;
    }

    public static Drawable getDrawableByName(Context context,String name) {
        Drawable dd = null;
        try {
            dd = getDrawableById(context,getResourceId(context, name.toLowerCase()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dd;
    }
    private static int getResourceId(Context context, String resname){
        Context ctx=context.getApplicationContext();
        return ctx.getResources().getIdentifier(resname,"drawable",ctx.getPackageName());
    }
}
