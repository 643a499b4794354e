/*
 * Covers the free-trial offer screen. Home launches it, the no-thanks button closes it, and a
 * second home built right after starts nothing. A purchase that goes through stores the trial
 * product id in vip_id, shows a confirm dialog, and its sure button leads on to the VIP screen.
 */
package com.proxy.shadowsocks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FreeTrailActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        AppPrefs.putBoolean2("relive_native_enable2", false);
    }

    @Test
    public void homeOffersTheTrialAtMostOnceADay() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first home must start the offer screen at once. The second home below is built
        // within the same day, so it starts no activity.
        FreeTrailActivity offer = AppTestSupport.next(home, FreeTrailActivity.class);
        offer.findViewById(R.id.no_thanks).performClick();
        assertTrue(offer.isFinishing());

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void trialPurchaseShowsTheDialogThenTheVipScreen() {
        // This replaces the false value that resetApp sets, so the trial purchase below goes
        // through and vip_id gets written.
        BillingClient.setTestAnswers(true, Collections.<SkuDetails>emptyList());
        FreeTrailActivity offer = Robolectric.buildActivity(FreeTrailActivity.class).setup().get();
        offer.findViewById(R.id.free_trail).performClick();
        assertEquals("month_1_vip_free_trail", AppPrefs.getString2("vip_id", ""));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.snap_alert_sure).performClick();
        // A zero-length idle runs the work already posted to the main looper, so the VIP screen
        // start has happened before next looks for it.
        AppTestSupport.idle(0);
        AppTestSupport.next(offer, VipActivity2.class);
        assertTrue(offer.isFinishing());
    }
}
