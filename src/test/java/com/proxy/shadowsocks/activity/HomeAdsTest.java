/*
 * Exercises home's ad placements one per test: the banner, the connected and disconnected
 * overlays, the relive overlay on return from the background, and the server-list ad. Each test
 * switches its ad on through a preference, builds home and advances the main looper with idle.
 * EventBus posts of 102 and 103 drive connection changes. The checks then look at the banner
 * container, the ad_layout overlay or a stored show time.
 */
package com.proxy.shadowsocks.activity;

import static com.proxy.shadowsocks.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.utils.VpnManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import free.vpn.unblock.proxy.sailfish.pro.R;

/** Home's ads through the ads stand-in, each behind its switch. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        AppPrefs.putBoolean2("relive_native_enable2", false);
        AppPrefs.putLong2("free_trial_activity_show_time", System.currentTimeMillis());
        // fivestar true keeps the rating dialog off after connections. The trial time set to now
        // keeps the offer screen from starting, and the default server lets home treat the user as
        // ready to connect.
        AppPrefs.putBoolean2("fivestar", true);
        AppPrefs.putString2("default_server", "127.0.0.1");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void bannerShowsForFreeUsersOnly() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The banner load lands through the main looper, so 100 ms of idle is needed before the
        // container holds it.
        idle(100);
        ViewGroup container = home.findViewById(R.id.adView);
        assertEquals(1, container.getChildCount());
        AdView banner = (AdView) container.getChildAt(0);
        // the banner refreshes: the next load lands in the same view, which stays added once
        banner.loadAd(new AdRequest.Builder().build());
        idle(100);
        assertEquals(1, container.getChildCount());

        // A VIP user's home leaves the banner container empty.
        AppPrefs.putBoolean2("is_vip", true);
        HomeActivity vip = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(100);
        assertEquals(0, ((ViewGroup) vip.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void connectedAdFollowsANewConnectionWithTheSkipCountdown() {
        AppPrefs.putBoolean2("connected_enable", true);
        // With the timer switch on, skip starts disabled and counts down from 3. The 3100 ms idle
        // covers the last tick, after which the text reads Skip and a tap hides the overlay.
        AppPrefs.putBoolean2("connected_ad_show_timer", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(100);
        // isRunning is set before the post so the 102 is taken as a live new connection.
        LocalVpnService.isRunning = true;
        EventBus.getDefault().post(102);
        // 700 ms of idle gives the ad time to load and the overlay time to show.
        idle(700);
        View overlay = home.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Sample ad", text(overlay, R.id.ad_headline));
        TextView skip = overlay.findViewById(R.id.skip_ad);
        assertEquals("Skip in 3", skip.getText().toString());
        assertFalse(skip.isEnabled());
        idle(3100);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void disconnectedAdShowsTheConnectionsDuration() {
        AppPrefs.putBoolean2("disconnected_enable", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LocalVpnService.isRunning = true;
        EventBus.getDefault().post(102);
        idle(100);
        VpnManager.getInstance().setConnecting(true);
        EventBus.getDefault().post(103);
        idle(100);
        View overlay = home.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The connection lasted only about the 100 ms idled between the posts, so the shown
        // duration begins with 00:00.
        assertTrue(text(overlay, R.id.duration_text).startsWith("Duration : 00:00"));
        overlay.findViewById(R.id.close_ad).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void reliveAdShowsWhenHomeComesBackFromTheBackground() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The switch is turned on only after setup, so the first start shows no relive ad and only
        // the return below does.
        AppPrefs.putBoolean2("relive_native_enable2", true);
        // Pause and stop followed by start and resume is the trip to the background and back that
        // brings the relive ad up.
        controller.pause().stop();
        controller.start().resume();
        idle(100);
        View overlay = controller.get().findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Sample ad", text(overlay, R.id.ad_headline));
    }

    @Test
    public void serverListInterstitialShowsWhenTheSheetOpensAfterTheDelays() {
        AppPrefs.putBoolean2("connected_enable", true);
        AppPrefs.putBoolean2("server_list_enable", true);
        // install_time is put one second past the configured delay, so the install-age condition
        // is already met when home starts.
        AppPrefs.putLong2("install_time", System.currentTimeMillis() - AppPrefs.getServerlistAdDelayTime() - 1000);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(100);
        // Expanding the sheet triggers the ad. After 1000 ms of idle, a nonzero
        // server_list_ad_show_time shows that it was shown.
        BottomSheetBehavior.from(home.findViewById(R.id.bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
        assertTrue(AppPrefs.getLong2("server_list_ad_show_time", 0L) > 0);
    }
}
