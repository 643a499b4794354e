/*
 * Runs the VPN on its own thread. It builds the relay from proxyUrl, establishes a tunnel
 * interface that takes all IPv4 traffic, and feeds packets read from the interface to
 * TunPacketHandler on a second thread. The run thread then idles until isRunning is cleared, then
 * closes the relay, the handler and the interface in that order and stops the service. Callers set
 * proxyUrl and startRequested before starting the service.
 */
package com.proxy.shadowsocks.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.greenrobot.eventbus.EventBus;

import free.vpn.unblock.proxy.sailfish.pro.R;

/**
 * The VPN: started with startRequested set, it establishes the interface, carries its traffic
 * through proxyUrl's Shadowsocks server and posts 102 (connected) or 101 (failed) on EventBus.
 * Clearing isRunning closes the relay, its connections and the interface, posts 103 and stops the
 * service.
 */
public class LocalVpnService extends VpnService implements Runnable {

    // ss://method:password@host:port, as ProxyHelper.buildSsUrl writes it
    public static String proxyUrl;
    public static volatile boolean isRunning;
    public static volatile boolean startRequested;

    private Thread vpnThread;
    TcpRelay relay;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // vpnThread is cleared at the end of run, so a start while the thread is alive does
        // nothing and a later start can create a new thread.
        if (startRequested && vpnThread == null) {
            vpnThread = new Thread(this, "LocalVpnService");
            vpnThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        ParcelFileDescriptor vpnInterface = null;
        TunPacketHandler handler = null;
        try {
            relay = new TcpRelay(this, proxyUrl);
            vpnInterface = establishVpn();
            if (vpnInterface != null) {
                handler = new TunPacketHandler(this, relay, new FileOutputStream(vpnInterface.getFileDescriptor()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // handler stays null if the relay, the interface or the handler could not be made,
        // including when establish() returns null. In that case the relay's port and thread are
        // released and failure is reported.
        if (handler == null) {
            if (relay != null) {
                relay.close();
            }
            EventBus.getDefault().post(101);
        } else {
            // isRunning is set before the reader thread starts, because that thread's loop exits
            // at once while isRunning is false.
            isRunning = true;
            EventBus.getDefault().post(102);
            readPackets(new FileInputStream(vpnInterface.getFileDescriptor()), handler);
            try {
                while (isRunning) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                isRunning = false;
            }
            relay.close();
            handler.close();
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

    private void readPackets(final FileInputStream in, final TunPacketHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer is reused for every read, which works because handle copies or writes
                // out what it needs before the next read overwrites it.
                byte[] packet = new byte[32767];
                try {
                    while (isRunning) {
                        int length = in.read(packet);
                        if (length > 0) {
                            handler.handle(packet, length);
                        } else {
                            // When nothing is read, the thread pauses briefly instead of spinning.
                            Thread.sleep(20);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the interface was closed
                }
            }
        }, "LocalVpnService-packets").start();
    }

    private ParcelFileDescriptor establishVpn() throws Exception {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.addAddress(InetAddress.getByName(TunPacketHandler.LOCAL_ADDRESS), 32);
        // A default route sends all IPv4 traffic into the tunnel; the relay's server sockets and
        // DNS sockets stay outside it through protect().
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        builder.addDnsServer(InetAddress.getByName("8.8.8.8"));
        // With per-app mode on, only the selected apps are routed through the VPN; with it off, or
        // with no app selected, every app is.
        if (VpnState.enabled) {
            for (AppInfo app : AppSelectionManager.getInstance(this).selectedApps) {
                builder.addAllowedApplication(app.getPackageName());
            }
        }
        return builder.establish();
    }
}
