package com.proxy.shadowsocks.utils;

public class ServerInfo {
    public String countryCode;
    public String displayName;
    // Proxy URL handed to LocalVpnService
    public String host;
    /**
     * Selects the ConnectedVip analytics event instead of ConnectedFree.
     */
    public boolean vip;
}
