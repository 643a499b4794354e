package com.proxy.shadowsocks.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's VPN interface under Robolectric (a host part): VpnService.Builder
 * records what the app asked for and establish() hands out a descriptor of a scratch file, or null
 * when refuse is set.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> allowedApps = new ArrayList<>();
    public static boolean refuse;

    @RealObject
    private VpnService.Builder builder;

    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        allowedApps.clear();
        refuse = false;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        dnsServers.add(address.getHostAddress());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return builder;
    }

    /**
     * Unlike Android, where establish() gives null if the app is not prepared and otherwise a tun
     * interface, this stub gives null only when refuse is set, else an ordinary temp file's
     * descriptor.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (refuse) {
            return null;
        }
        File tun = File.createTempFile("tun", ".bin");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
