/*
 * Runs once when the process starts, before any screen. It publishes itself as a static singleton
 * and hands itself to AppPrefs, then initialises the display and analytics helpers and starts
 * lifecycle tracking. It records the first launch time, creates the billing manager, and starts
 * the config and server-list loads. Other code reaches these objects through getInstance,
 * getContext and getBillingManager, which return null until onCreate has run.
 */
package com.proxy.shadowsocks.base;

import android.app.Application;
import android.content.Context;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.utils.AnalyticsHelper;
import com.proxy.shadowsocks.utils.AppLifecycleCallbacks;
import com.proxy.shadowsocks.utils.BillingManager;
import com.proxy.shadowsocks.utils.CloudConfigLoader;
import com.proxy.shadowsocks.utils.DisplayUtil;
import com.proxy.shadowsocks.utils.ServerListLoader;

/**
 * The application: sets up prefs, display metrics, analytics and billing, remembers the install
 * time once, and starts loading the cloud config and the server list.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    public boolean freeTrialShown;

    private BillingManager billingManager;

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public boolean isForeground() {
        return AppLifecycleCallbacks.isInForeground;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPrefs.app = this;
        DisplayUtil.init(this);
        AnalyticsHelper.init(this);
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
        // The time is written only while the stored value is still 0, so the first launch's time
        // survives every later start.
        if (AppPrefs.getLong2("install_time", 0L) == 0L) {
            AppPrefs.putLong2("install_time", System.currentTimeMillis());
        }
        billingManager = new BillingManager(this);
        new CloudConfigLoader().fetchCloudConfig();
        ServerListLoader.getInstance().loadServerList(true);
    }
}
