/*
 * Tests AppUtils.parseServerList on JSON with "free" and "vip" arrays. Display names come from
 * countryCode and line. The entry marked DEFAULT moves to the front as "Optimal server". Its host
 * and country code are saved to AppPrefs, under separate keys for the free and VIP lists. Further
 * cases cover input that is partly or wholly invalid.
 */
package com.proxy.shadowsocks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.bean.ServerData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void parserNamesServersAndPutsTheDefaultFirst() {
        ServerData data = AppUtils.parseServerList("{\"free\":["
                + "{\"host\":\"127.0.0.1\",\"port\":8201,\"countryCode\":\"DE\",\"line\":\"NA\",\"iconName\":\"country_bg_de\"},"
                + "{\"host\":\"127.0.0.2\",\"port\":8202,\"countryCode\":\"JP\",\"line\":\"2\",\"iconName\":\"country_bg_jp\"},"
                + "{\"host\":\"127.0.0.3\",\"port\":8200,\"countryCode\":\"US\",\"line\":\"DEFAULT\",\"iconName\":\"\"}],"
                + "\"vip\":[{\"host\":\"127.0.0.4\",\"port\":8300,\"countryCode\":\"GB\",\"line\":\"DEFAULT\"}]}");

        ServerBean first = data.getServers().get(0);
        assertEquals("Optimal server", first.getName());
        assertEquals(8200, first.getPort());
        assertEquals("Germany", data.getServers().get(1).getName());
        assertEquals("Japan Line 2", data.getServers().get(2).getName());
        // VIP entries go into their own list and are flagged isVip.
        assertEquals(1, data.getVipServers().size());
        assertTrue(data.getVipServers().get(0).isVip());
        assertEquals("127.0.0.3", AppPrefs.getString2("default_server", ""));
        assertEquals("US", AppPrefs.getString2("default_server_country_code", ""));
        // The VIP list's default is stored under the same keys with a "_vip" suffix.
        assertEquals("127.0.0.4", AppPrefs.getString2("default_server_vip", ""));
        assertEquals("GB", AppPrefs.getString2("default_server_country_code_vip", ""));
    }

    @Test
    public void badEntryKeepsWhatWasParsed() {
        // The number 42 in place of a server object ends parsing: the one free entry before it is
        // kept, and the valid VIP array after it is not read.
        ServerData data = AppUtils.parseServerList("{\"free\":["
                + "{\"host\":\"127.0.0.1\",\"port\":8201,\"countryCode\":\"DE\",\"line\":\"NA\"}, 42],"
                + "\"vip\":[{\"host\":\"127.0.0.4\",\"port\":8300,\"countryCode\":\"GB\",\"line\":\"NA\"}]}");
        assertEquals(1, data.getServers().size());
        assertEquals(0, data.getVipServers().size());

        // An empty string gives an empty list rather than throwing.
        assertEquals(0, AppUtils.parseServerList("").getServers().size());
    }
}
