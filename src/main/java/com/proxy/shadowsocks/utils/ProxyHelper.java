package com.proxy.shadowsocks.utils;

import java.util.Random;

public class ProxyHelper {

    public static int randomPort() {
        int port = 8200 + new Random().nextInt(301);
        return port;
    }

    public static String buildSsUrl(String serverAddress, int serverPort) {
        String ssUrl = "ss://aes-256-cfb:PASSWORD_PLACEHOLDER" + serverPort + "@" + serverAddress + ":" + serverPort;
        return ssUrl;
    }
}
