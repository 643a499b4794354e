/*
 * Checks under Robolectric how VpnManager picks its server: the first default comes from the
 * default_server pref, integer events posted to the default EventBus decide whether a changed
 * default is picked up, and a server chosen through applyServer outlasts such events and sets
 * LocalVpnService.proxyUrl.
 */
package com.proxy.shadowsocks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.core.LocalVpnService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void newListReloadsTheDefaultServerOnlyWhileNoneOrTheDefaultIsChosen() {
        AppPrefs.putString2("default_server", "127.0.0.1");
        VpnManager manager = VpnManager.getInstance();
        assertEquals("Optimal server", manager.getCurrentServer().displayName);
        assertTrue(LocalVpnService.proxyUrl.contains("@127.0.0.1:"));

        // With the pref changed, posting 2 keeps the old default host, while posting 1 picks up
        // the new one.
        AppPrefs.putString2("default_server", "127.0.0.2");
        EventBus.getDefault().post(2);
        AppTestSupport.idle(0);
        assertTrue(manager.getCurrentServer().host.contains("@127.0.0.1:"));
        EventBus.getDefault().post(1);
        AppTestSupport.idle(0);
        assertTrue(manager.getCurrentServer().host.contains("@127.0.0.2:"));

        ServerInfo picked = new ServerInfo();
        picked.displayName = "Japan Line 2";
        picked.host = ProxyHelper.buildSsUrl("127.0.0.9", 8202);
        // Once a server is chosen by hand, posting 1 no longer swaps it for the default, and its
        // ss URL becomes the proxy URL.
        manager.applyServer(picked);
        EventBus.getDefault().post(1);
        AppTestSupport.idle(0);
        assertEquals("Japan Line 2", manager.getCurrentServer().displayName);
        assertEquals("ss://aes-256-cfb:PASSWORD_PLACEHOLDER8202@127.0.0.9:8202", LocalVpnService.proxyUrl);
    }
}
