package com.proxy.shadowsocks.event;

/** Posted when Home comes back from the background and the relive ad should be shown. */
public class ReliveAdShowEvent {
}
