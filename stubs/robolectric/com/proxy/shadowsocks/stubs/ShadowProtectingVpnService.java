package com.proxy.shadowsocks.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's socket protection under Robolectric (a host part): protect() of a UDP
 * socket succeeds, as Robolectric's own shadow already does for TCP sockets.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
