package com.proxy.shadowsocks.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

import org.greenrobot.eventbus.EventBus;

import free.vpn.unblock.proxy.sailfish.pro.R;

/**
 * The VPN: started with startRequested set, it establishes the interface for proxyUrl's server and
 * posts 102 (connected) or 101 (failed) on EventBus. Clearing isRunning closes the interface, posts
 * 103 and stops the service.
 */
public class LocalVpnService extends VpnService implements Runnable {

    // ss://method:password@host:port, as ProxyHelper.buildSsUrl writes it
    public static String proxyUrl;
    public static volatile boolean isRunning;
    public static volatile boolean startRequested;

    private Thread vpnThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (startRequested && vpnThread == null) {
            vpnThread = new Thread(this, "LocalVpnService");
            vpnThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        ParcelFileDescriptor vpnInterface = null;
        try {
            vpnInterface = establishVpn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vpnInterface == null) {
            EventBus.getDefault().post(101);
        } else {
            isRunning = true;
            EventBus.getDefault().post(102);
            try {
                while (isRunning) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                isRunning = false;
            }
            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(103);
        }
        vpnThread = null;
        stopSelf();
    }

    private ParcelFileDescriptor establishVpn() throws Exception {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.addAddress(InetAddress.getByName("10.8.0.2"), 32);
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        builder.addDnsServer(InetAddress.getByName("8.8.8.8"));
        if (VpnState.enabled) {
            for (AppInfo app : AppSelectionManager.getInstance(this).selectedApps) {
                builder.addAllowedApplication(app.getPackageName());
            }
        }
        return builder.establish();
    }
}
