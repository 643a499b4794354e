package com.proxy.shadowsocks.bean;

import java.util.List;

/** The parsed server list: the free servers and the VIP servers. */
public class ServerData {
    private List<ServerBean> servers;
    private List<ServerBean> vipServers;

    public List<ServerBean> getServers() {
        return servers;
    }

    public void setFreeServers(List<ServerBean> servers) {
        this.servers = servers;
    }

    public List<ServerBean> getVipServers() {
        return vipServers;
    }

    public void setVipServers(List<ServerBean> vipServers) {
        this.vipServers = vipServers;
    }
}
