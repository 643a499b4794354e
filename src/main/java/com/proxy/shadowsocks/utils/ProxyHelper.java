/*
 * Picks a random local port from 8200 to 8500 inclusive and builds an aes-256-cfb Shadowsocks URL.
 */
package com.proxy.shadowsocks.utils;

import java.util.Random;

public class ProxyHelper {

    public static int randomPort() {
        return 8200 + new Random().nextInt(301);
    }

    public static String buildSsUrl(String serverAddress, int serverPort) {
        return "ss://aes-256-cfb:PASSWORD_PLACEHOLDER" + serverPort + "@" + serverAddress + ":" + serverPort;
    }
}
