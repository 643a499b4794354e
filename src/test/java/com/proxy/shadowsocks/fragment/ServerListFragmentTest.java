/*
 * Tests the server sheet inside HomeActivity. Each test opens Home with the server list cached,
 * expands the bottom sheet, then drives the fragment's private list views and adapter through
 * ReflectionHelpers. Picking a free server makes it current and selected, collapses the sheet and
 * starts an activity for result. A VIP row tapped by a free user opens VipActivity2. The trial
 * banner shows only for non-VIP users. The refresh button reloads from CloudStub and shows a
 * toast.
 */
package com.proxy.shadowsocks.fragment;

import static com.proxy.shadowsocks.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.ListView;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.activity.HomeActivity;
import com.proxy.shadowsocks.activity.VipActivity2;
import com.proxy.shadowsocks.stubs.CloudStub;
import com.proxy.shadowsocks.stubs.ShadowVpnBuilder;
import com.proxy.shadowsocks.utils.VpnManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import free.vpn.unblock.proxy.sailfish.pro.R;

/** The server sheet on Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ServerListFragmentTest {
    private HomeActivity home;
    private ServerListFragment sheet;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // These prefs are written before HomeActivity is built, so it reads them when it starts.
        AppPrefs.putBoolean2("relive_native_enable2", false);
        AppPrefs.putLong2("free_trial_activity_show_time", System.currentTimeMillis());
        AppTestSupport.cacheStubServerList();
    }

    /**
     * The fragment is looked up by its container id in Home's layout, and the sheet is expanded
     * before any clicks.
     */
    private void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        sheet = (ServerListFragment) home.getSupportFragmentManager().findFragmentById(R.id.server_list_fragment);
        BottomSheetBehavior.from(home.findViewById(R.id.bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
    }

    @Test
    public void pickingAFreeServerAppliesItCollapsesAndConnects() {
        openHome();
        // The fields are reached by name through reflection, so renaming serverListView,
        // serverAdapter, vipListView or freeTrialView breaks these tests at run time rather than
        // at compile time.
        ListView free = ReflectionHelpers.getField(sheet, "serverListView");
        free.performItemClick(null, 2, 2);
        assertEquals("Japan Line 1", VpnManager.getInstance().getCurrentServer().displayName);
        // The adapter's selectedName follows the pick, so the highlighted row matches the current
        // server.
        assertEquals("Japan Line 1", ReflectionHelpers.getField(ReflectionHelpers.getField(sheet, "serverAdapter"), "selectedName"));

        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(home.findViewById(R.id.bottom_sheet)).getState());
        // Home must have started an activity for result with request code 1001 after the pick.
        assertEquals(1001, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void vipServerForAFreeUserOpensTheVipScreenAndTheTrialBannerShows() {
        openHome();
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(sheet, "freeTrialView")).getVisibility());
        ListView vip = ReflectionHelpers.getField(sheet, "vipListView");
        // After resetApp the user is not VIP, so the VIP row opens VipActivity2 instead of
        // applying the server.
        vip.performItemClick(null, 1, 1);
        assertEquals(VipActivity2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipUserSeesNoTrialBanner() {
        // is_vip is set before Home opens, because the banner's visibility is checked right after
        // opening.
        AppPrefs.putBoolean2("is_vip", true);
        openHome();
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(sheet, "freeTrialView")).getVisibility());
    }

    @Test
    public void refreshReloadsTheListAndToasts() throws Exception {
        CloudStub cloud = CloudStub.start();
        try {
            openHome();
            home.findViewById(R.id.refreshView).performClick();
            // The reload runs asynchronously, so the test polls until the toast text appears.
            AppTestSupport.waitUntil(() -> "Server list refreshed".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            cloud.stop();
        }
    }
}
