/*
 * Tests the start screen in its two modes. On first run it shows the accept area, and accepting
 * stores privacy_policy and moves to home. On later runs that area is gone. Home then follows
 * either after the logo delay or, with the splash ad on, when skip is tapped on the ad. Each step
 * is checked through the activity that next finds started.
 */
package com.proxy.shadowsocks.activity;

import static com.proxy.shadowsocks.AppTestSupport.idle;
import static com.proxy.shadowsocks.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.stubs.ShadowVpnBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class GuidePolicyActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void firstRunShowsPolicyOpensItAndAcceptingRemembersIt() {
        GuidePolicyActivity guide = Robolectric.buildActivity(GuidePolicyActivity.class).setup().get();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.accept_layout).getVisibility());

        guide.findViewById(R.id.policy_text).performClick();
        // Tapping the policy text opens the policy screen without finishing the guide, so the
        // accept area can still be tapped afterwards.
        next(guide, PrivacyPolicyActivity.class);

        guide.findViewById(R.id.accept_layout).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(AppPrefs.getBoolean2("privacy_policy", false));
        next(guide, HomeActivity.class);
    }

    @Test
    public void laterRunGoesFromTheLogoToHome() {
        // The policy is already accepted and the splash ad is off, so only the timed logo path is
        // left.
        AppPrefs.putBoolean2("privacy_policy", true);
        AppPrefs.putBoolean2("splash_enable", false);
        GuidePolicyActivity guide = Robolectric.buildActivity(GuidePolicyActivity.class).setup().get();
        assertEquals(View.GONE, guide.findViewById(R.id.accept_layout).getVisibility());

        // 3000 ms of main-looper time covers the logo delay. After it the guide has finished and
        // home has started.
        idle(3000);
        assertTrue(guide.isFinishing());
        next(guide, HomeActivity.class);
    }

    @Test
    public void laterRunShowsTheSplashAdThenSkipGoesHome() {
        AppPrefs.putBoolean2("privacy_policy", true);
        // splash_enable is not set here, and the visible ad layout shows that this unset state
        // leads to the splash ad.
        GuidePolicyActivity guide = Robolectric.buildActivity(GuidePolicyActivity.class).setup().get();
        idle(100);

        assertEquals(View.VISIBLE, guide.findViewById(R.id.ad_layout).getVisibility());
        // Idling through the full configured ad wait shows the guide does not leave on its own
        // while the ad is up. Only the skip tap moves on to home.
        idle(AppPrefs.getSplashAdWaitTime());
        assertTrue(!guide.isFinishing());
        guide.findViewById(R.id.skip_ad).performClick();
        next(guide, HomeActivity.class);
    }
}
