/*
 * Tracks whether the app is in the foreground by counting started activities. When the home
 * activity is the first to start after the app went to the background, it posts a
 * ReliveAdShowEvent on the EventBus. Each stop records whether the stopping activity was changing
 * configuration and, when the count drops to zero, whether it was the Google ads activity. The
 * next start from zero uses both flags so that rotations and returns from an ad post no event.
 */
package com.proxy.shadowsocks.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.event.ReliveAdShowEvent;

import org.greenrobot.eventbus.EventBus;

public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Static so other code can read it without holding this callback object.
     */
    public static boolean isInForeground = false;

    private int startedActivityCount = 0;

    private boolean inAdActivity = false;

    /**
     * A rotation stops and restarts the activity; this flag keeps that restart from counting as a
     * return from the background.
     */
    private boolean changingConfigurations = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        isInForeground = true;
        // Coming back to the home screen from the background (not from an ad, not a rotation)
        // requests the relive ad
        if (startedActivityCount <= 0 && !changingConfigurations) {
            // Only the home screen triggers the event. It also needs the relive preference on
            // (default true), a non-VIP user, and a last stop that was not the ads activity.
            if ("com.proxy.shadowsocks.activity.HomeActivity".equals(activity.getClass().getName())) {
                if (AppPrefs.getBoolean2("relive_native_enable2", true)) {
                    if (!AppPrefs.getBoolean2("is_vip", false)) {
                        if (!inAdActivity) {
                            EventBus.getDefault().post(new ReliveAdShowEvent());
                        }
                    }
                }
            }
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Read before the count is decremented, so that the next onActivityStarted can tell a
        // configuration change apart.
        changingConfigurations = activity.isChangingConfigurations();
        startedActivityCount--;
        if (startedActivityCount <= 0) {
            isInForeground = false;
            // Recorded only when this stop leaves no started activity, meaning the ads activity
            // was the last one visible.
            if ("com.google.android.gms.ads.AdActivity".equals(activity.getClass().getName())) {
                inAdActivity = true;
            } else {
                inAdActivity = false;
            }
        } else {
            isInForeground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
