package com.proxy.shadowsocks.core;

import com.proxy.prefs.AppPrefs;

/** Whether only the selected apps use the VPN; the switch is stored under "app_using_key". */
public class VpnState {
    public static boolean enabled = AppPrefs.getBoolean2("app_using_key", false);

    public static final VpnState control = new VpnState();

    public void setEnabled(boolean on) {
        enabled = on;
        AppPrefs.putBoolean2("app_using_key", on);
    }
}
