/*
 * Tests CloudConfigLoader and ServerListLoader against CloudStub. Both loaders work in the
 * background. The config loader reports by writing AppPrefs, which the test polls through the
 * message version. The server list loader posts an Integer on EventBus: 1 once a list is stored,
 * and 2 when both the primary and the fallback source fail. The system property
 * "netrender.server_list" replaces the primary address, and tearDown clears it for later tests.
 */
package com.proxy.shadowsocks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.stubs.CloudStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud config and server list loaders against the stand-in cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoadersTest {
    private CloudStub cloud;
    private final Events events = new Events();

    /**
     * Events are collected in a blocking queue so the test can wait with a timeout for an event
     * posted from a loader's thread.
     */
    public static class Events {
        final BlockingQueue<Integer> received = new LinkedBlockingQueue<>();

        @Subscribe
        public void onEvent(Integer event) {
            received.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        cloud = CloudStub.start();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        System.clearProperty("netrender.server_list");
    }

    /**
     * Polls up to 100 times at 50 ms each, about 5 s, and returns quietly on timeout, so a missing
     * update shows up as a failing assertion afterwards.
     */
    private static void waitForMessageVersion(int value) throws InterruptedException {
        for (int i = 0; i < 100 && AppPrefs.getMessageVersion() != value; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void configLandsInPrefsAndANewMessageVersionIsMarkedUnshown() throws Exception {
        new CloudConfigLoader().fetchCloudConfig();
        // The config is fetched asynchronously; version 1 is the one CloudStub serves.
        waitForMessageVersion(1);
        assertEquals("free.vpn.unblock.proxy.sailfish.pro", AppPrefs.getString2("current_package", ""));
        assertEquals("stub-connected", AppPrefs.getConnectedId());
        assertEquals(4000, AppPrefs.getSplashAdWaitTime());
        assertTrue(AppPrefs.getBoolean2("server_list_enable", false));
        // the first version seen counts as shown
        assertTrue(AppPrefs.getHasShowMessage());

        // Resetting to version 0 makes the fetched version 1 new, so the message counts as not
        // shown and its body is stored.
        AppPrefs.setMessageVersion(0);
        new CloudConfigLoader().fetchCloudConfig();
        waitForMessageVersion(1);
        assertFalse(AppPrefs.getHasShowMessage());
        assertEquals("Welcome! New servers were added.", AppPrefs.getMessageBody());
    }

    @Test
    public void serverListLandsInPrefsAndPostsOne() throws Exception {
        ServerListLoader.getInstance().loadServerList(false);
        assertEquals(Integer.valueOf(1), events.received.poll(5, TimeUnit.SECONDS));
        // The raw JSON is stored under "server_data_key_new", and parsing it also sets
        // "default_server".
        assertTrue(AppPrefs.getString2("server_data_key_new", "").contains("\"vip\""));
        assertEquals("127.0.0.1", AppPrefs.getString2("default_server", ""));
    }

    @Test
    public void failingPrimaryFallsBackAndBothFailingPostsTwo() throws Exception {
        System.setProperty("netrender.server_list", "https://server-list.example/missing");
        // With the primary pointed at a missing path, a 1 is still posted, so the list came from
        // the fallback.
        ServerListLoader.getInstance().loadServerList(false);
        assertEquals(Integer.valueOf(1), events.received.poll(5, TimeUnit.SECONDS));

        // With CloudStub stopped, the fallback fails too. The loop waits until the previous load
        // has cleared its loading flag before starting another.
        cloud.stop();
        while (ServerListLoader.getInstance().loading) {
            Thread.sleep(20);
        }
        ServerListLoader.getInstance().loadServerList(false);
        assertEquals(Integer.valueOf(2), events.received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void listYoungerThanAnHourIsNotFetchedAgain() throws Exception {
        AppPrefs.putString2("server_data_key_new", "{\"free\":[],\"vip\":[]}");
        AppPrefs.putLong2("server_refresh_time", System.currentTimeMillis() - 59 * 60 * 1000);
        // A list fetched 59 minutes ago counts as fresh with true passed: no load starts and
        // nothing is posted within 1 s.
        ServerListLoader.getInstance().loadServerList(true);
        assertFalse(ServerListLoader.getInstance().loading);
        assertNull(events.received.poll(1, TimeUnit.SECONDS));

        // At 61 minutes the list is older than an hour, so the same call fetches again and posts
        // 1; exactly 60 minutes is not tested.
        AppPrefs.putLong2("server_refresh_time", System.currentTimeMillis() - 61 * 60 * 1000);
        while (ServerListLoader.getInstance().loading) {
            Thread.sleep(20);
        }
        ServerListLoader.getInstance().loadServerList(true);
        assertEquals(Integer.valueOf(1), events.received.poll(5, TimeUnit.SECONDS));
    }
}
