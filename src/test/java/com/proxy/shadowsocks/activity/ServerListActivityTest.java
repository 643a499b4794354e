/*
 * Drives ServerListActivity under Robolectric with a server list already cached. One test checks
 * that tapping a row makes that server current, sets the service's proxy URL and finishes the
 * screen. The other checks that the refresh menu item and a direct onRefresh call each start a
 * reload that ends with the indicator off. Each test begins from a reset app, so row counts and
 * names come only from the list that AppTestSupport caches.
 */
package com.proxy.shadowsocks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.stubs.CloudStub;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.utils.VpnManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // The list is cached before any activity is built, because the four rows are asserted
        // right after setup with no reload in between.
        AppTestSupport.cacheStubServerList();
    }

    @Test
    public void showsTheCachedListAndPickingAServerAppliesItAndCloses() {
        ServerListActivity screen = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_view);
        assertEquals(4, list.getAdapter().getCount());

        // Position 1 with id 1 is the second row of the cached list, which the next line shows is
        // Germany.
        list.performItemClick(null, 1, 1);
        assertEquals("Germany", VpnManager.getInstance().getCurrentServer().displayName);
        assertEquals("ss://aes-256-cfb:PASSWORD_PLACEHOLDER8201@127.0.0.1:8201", LocalVpnService.proxyUrl);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshMenuAndSwipeReloadTheList() throws Exception {
        // CloudStub answers the reload, and stopping it in finally keeps a failed assertion from
        // leaving it running for later tests.
        CloudStub cloud = CloudStub.start();
        try {
            ServerListActivity screen = Robolectric.buildActivity(ServerListActivity.class).setup().get();
            org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.server_refresh);
            SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh_layout);
            // This is checked synchronously after the click, so the indicator must be turned on
            // before the load finishes; waitUntil then polls until it goes off.
            assertTrue(refresh.isRefreshing());
            AppTestSupport.waitUntil(() -> !refresh.isRefreshing());
            assertEquals("Server list refreshed", ShadowToast.getTextOfLatestToast());

            // onRefresh is called directly instead of simulating a swipe gesture.
            screen.onRefresh();
            assertTrue(refresh.isRefreshing());
            AppTestSupport.waitUntil(() -> !refresh.isRefreshing());
        } finally {
            cloud.stop();
        }
    }
}
