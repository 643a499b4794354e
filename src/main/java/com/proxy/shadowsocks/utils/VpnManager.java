/*
 * Keeps one app-wide VPN controller that tracks the chosen server and passes connection progress
 * to a single VpnStateListener. It shares state through static fields of LocalVpnService: proxyUrl
 * receives the chosen host, and startRequested and isRunning are set or cleared here. A connect
 * runs from startVpn through the system consent check to startVpnService, which marks the state
 * running and starts the service. Integer events posted on the default EventBus reach
 * onVpnStateChanged on the main thread, which updates connectionState and calls the listener. The
 * starting server comes from the default hosts that AppUtils.parseServerList saved in AppPrefs.
 */
package com.proxy.shadowsocks.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.core.LocalVpnService;

import free.vpn.unblock.proxy.sailfish.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VpnManager {
    private static VpnManager instance;
    /**
     * Forwarded to onConnectionPending on status 103. isConnecting reads connectionState, not this
     * flag.
     */
    public boolean connecting;
    private ServerInfo currentServer;
    private VpnStateListener listener;
    /**
     * Holds one of the VpnStateListener constants. It starts at 0, which matches none of them, so
     * isConnecting stays false until startVpnService runs.
     */
    private int connectionState;

    private VpnManager() {
        // Registering here means both @Subscribe methods receive Integer events once getInstance
        // has first been called.
        EventBus.getDefault().register(this);
        loadDefaultServer();
    }

    public static VpnManager getInstance() {
        // Created on first use; later calls return the same instance.
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    private void loadDefaultServer() {
        // The is_vip preference picks between the VIP and free key sets. If the chosen stored host
        // is empty, currentServer is left as it was.
        boolean vip = AppPrefs.getBoolean2("is_vip", false);
        if (vip) {
            if (!TextUtils.isEmpty(AppPrefs.getString2("default_server_vip", ""))) {
                currentServer = new ServerInfo();
                currentServer.displayName = BaseApplication.getInstance().getString(R.string.server_name_default);
                // The host saved by parseServerList is combined with a port from
                // ProxyHelper.randomPort into the proxy URL.
                currentServer.host = ProxyHelper.buildSsUrl(AppPrefs.getString2("default_server_vip", ""), ProxyHelper.randomPort());
                // Falls back to US when no country code was stored.
                currentServer.countryCode = AppPrefs.getString2("default_server_country_code_vip", "US");
                currentServer.vip = true;
                // Goes through setCurrentServer, so LocalVpnService.proxyUrl is updated as well.
                setCurrentServer(currentServer);
            }
        } else {
            if (!TextUtils.isEmpty(AppPrefs.getString2("default_server", ""))) {
                currentServer = new ServerInfo();
                currentServer.displayName = BaseApplication.getInstance().getString(R.string.server_name_default);
                currentServer.host = ProxyHelper.buildSsUrl(AppPrefs.getString2("default_server", ""), ProxyHelper.randomPort());
                currentServer.countryCode = AppPrefs.getString2("default_server_country_code", "US");
                currentServer.vip = false;
                setCurrentServer(currentServer);
            }
        }
    }

    /**
     * prepare returns null once VPN consent is granted; otherwise the consent result returns to
     * the activity under request code 1001.
     */
    public void startVpn(Activity activity) {
        Intent intent = LocalVpnService.prepare(activity);
        if (intent == null) {
            startVpnService(activity);
        } else {
            activity.startActivityForResult(intent, 1001);
        }
    }

    public void setCurrentServer(ServerInfo info) {
        // A null server is ignored. A server with an empty host still becomes current but keeps
        // the previous proxyUrl.
        if (info != null) {
            currentServer = info;
            if (!TextUtils.isEmpty(currentServer.host)) {
                LocalVpnService.proxyUrl = currentServer.host;
            }
        }
    }

    public void setListener(VpnStateListener vpnStateListener) {
        this.listener = vpnStateListener;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
        // Both service flags are cleared whatever value is passed.
        LocalVpnService.isRunning = false;
        LocalVpnService.startRequested = false;
    }

    public ServerInfo getCurrentServer() {
        return currentServer;
    }

    public void startVpnService(Activity activity) {

        // Analytics are logged only for a server with a display name. The event is split by free
        // or VIP and tagged with the country code.
        if (currentServer != null && !TextUtils.isEmpty(currentServer.displayName)) {
            if (!currentServer.vip) {
                CustomEvent event = new CustomEvent("ConnectedFree");
                event.putCustomAttribute("region", currentServer.countryCode);
                Answers.getInstance().logCustom(event);
            } else {
                CustomEvent event = new CustomEvent("ConnectedVip");
                event.putCustomAttribute("region", currentServer.countryCode);
                Answers.getInstance().logCustom(event);
            }
        }

        // The state is set before the callback, so isConnecting already reports true inside
        // onConnectStarted.
        connectionState = VpnStateListener.VPN_CONNECT_STATE_RUNNING;
        if (listener != null) {
            listener.onConnectStarted();
        }
        // Set just before startService, which reverses any earlier clear by setConnecting.
        LocalVpnService.startRequested = true;
        activity.startService(new Intent(activity, LocalVpnService.class));
    }

    public void applyServer(ServerInfo serverInfo) {
        // Clearing the service flags first resets them before the new proxy URL is applied and the
        // listener is told.
        setConnecting(false);
        setCurrentServer(serverInfo);
        if (listener != null) {
            listener.onServerChanged();
        }
    }

    public boolean isVpnRunning() {
        // Reads the service's static flag, which setConnecting clears.
        return LocalVpnService.isRunning;
    }

    public boolean isConnecting() {
        return connectionState == VpnStateListener.VPN_CONNECT_STATE_RUNNING;
    }

    // Status codes posted by LocalVpnService
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnStateChanged(Integer status) {
        // With no listener, the status is dropped and connectionState is not updated, so it can
        // stay at the running value.
        if (listener != null) {
            // Status 103 passes the connecting field to the listener, and 101 and 102 log a failed
            // or success result. Other values, such as the 1 that onEventRefreshServerData
            // handles, change nothing here.
            if (status == 103) {
                connectionState = VpnStateListener.VPN_CONNECT_STATE_DISCONNECT;
                listener.onConnectionPending(connecting);
            } else if (status == 101) {
                CustomEvent event = new CustomEvent("ConnectedResult");
                event.putCustomAttribute("status", "failed");
                Answers.getInstance().logCustom(event);
                connectionState = VpnStateListener.VPN_CONNECT_STATE_DISCONNECT;
                listener.onConnectFailed();
            } else if (status == 102) {
                CustomEvent event = new CustomEvent("ConnectedResult");
                event.putCustomAttribute("status", "success");
                Answers.getInstance().logCustom(event);
                connectionState = VpnStateListener.VPN_CONNECT_STATE_CONNECTED;
                listener.onConnected(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshServerData(Integer status) {
        // Only status 1 triggers a reload, and only while no server is set or the current one has
        // the default label, so a server the user picked is kept.
        if (status == 1) {
            // The default server may have been updated; reload it
            if (currentServer == null || currentServer.displayName.equals(BaseApplication.getInstance().getString(R.string.server_name_default)))
                loadDefaultServer();
        }
    }

    public interface VpnStateListener {
        /**
         * Values for connectionState: onConnectStarted follows RUNNING, onConnected follows
         * CONNECTED, and onConnectFailed and onConnectionPending follow DISCONNECT.
         */
        int VPN_CONNECT_STATE_RUNNING = 9001;
        int VPN_CONNECT_STATE_CONNECTED = 9002;
        int VPN_CONNECT_STATE_DISCONNECT = 9003;

        void onConnectFailed();

        void onConnected(boolean justConnected);

        void onConnectionPending(boolean connecting);

        void onConnectStarted();

        void onServerChanged();
    }
}
