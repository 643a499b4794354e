package com.proxy.shadowsocks.bean;

/**
 * One entry of the server list as Gson reads it; name and vip are set by the parser.
 */
public class ServerBean {
    private String host;
    private int port;
    private String countryCode;
    private String line;
    private String iconName;
    private String name;
    private boolean vip;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLine() {
        return line;
    }

    public String getIconName() {
        return iconName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
