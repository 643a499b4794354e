/*
 * Keeps one process-wide list of the apps chosen to use the VPN. At first use it loads them from a
 * comma-joined string of package names in prefs, and it writes them back after each change. Each
 * entry is a bare AppInfo that holds only a package name; this is enough because AppInfo equality
 * compares that name.
 */
package com.proxy.shadowsocks.core;

import android.content.Context;
import android.text.TextUtils;

import com.proxy.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps shown on the apps screen and the apps chosen to use the VPN. The choice is
 * stored as package names under "selected_apps", so it lasts across starts.
 */
public class AppSelectionManager {
    private static AppSelectionManager instance;

    public final List<AppInfo> installedApps = new ArrayList<>();
    public final List<AppInfo> selectedApps = new ArrayList<>();

    private AppSelectionManager() {
        // TextUtils.split gives an empty array for an empty string, and empty pieces left by stray
        // commas are skipped.
        for (String packageName : TextUtils.split(AppPrefs.getString2("selected_apps", ""), ",")) {
            if (!TextUtils.isEmpty(packageName)) {
                selectedApps.add(appFor(packageName));
            }
        }
    }

    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized AppSelectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppSelectionManager();
        }
        return instance;
    }

    public boolean isSelected(String packageName) {
        // Compares by package name only, so a probe built from the name alone finds the stored
        // entry.
        return selectedApps.contains(appFor(packageName));
    }

    public void selectApp(String packageName) {
        if (!isSelected(packageName)) {
            selectedApps.add(appFor(packageName));
            save();
        }
    }

    public void deselectApp(String packageName) {
        // Removes one matching entry if there is one, and saves even when nothing was removed.
        selectedApps.remove(appFor(packageName));
        save();
    }

    private static AppInfo appFor(String packageName) {
        AppInfo app = new AppInfo();
        app.setPackageName(packageName);
        return app;
    }

    private void save() {
        List<String> names = new ArrayList<>();
        for (AppInfo app : selectedApps) {
            names.add(app.getPackageName());
        }
        AppPrefs.putString2("selected_apps", TextUtils.join(",", names));
    }
}
