/*
 * Tests BillingManager against BillingClient answers set with setTestAnswers. A purchase posts a
 * PurchaseEvent carrying the response code and the caller's request code, and a successful one
 * stores the product id in "vip_id". Constructing a manager runs a query that sets "is_vip" when
 * the client answers true and clears it when the answer is false.
 */
package com.proxy.shadowsocks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.event.PurchaseEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * The list is read right after each call with no waiting, so each event must be delivered
     * before launchPurchaseFlow returns.
     */
    private final List<PurchaseEvent> events = new ArrayList<>();

    @Subscribe
    public void onPurchase(PurchaseEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        EventBus.getDefault().register(this);
    }

    @Test
    public void purchasesPostTheirCodesAndTheStartQuerySetsOrClearsVip() {
        BillingClient.setTestAnswers(false, Collections.<SkuDetails>emptyList());
        BillingManager billing = new BillingManager(RuntimeEnvironment.getApplication());
        billing.launchPurchaseFlow(null, "year_1_vip", 7);
        // A false answer yields USER_CANCELED, and is_vip is not set.
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, events.get(0).responseCode);
        assertFalse(AppPrefs.getBoolean2("is_vip", false));

        BillingClient.setTestAnswers(true, Collections.<SkuDetails>emptyList());
        billing.launchPurchaseFlow(null, "year_1_vip", 7);
        // With a true answer, the response code is 0 and the request code 7 is passed through
        // unchanged.
        assertEquals(0, events.get(1).responseCode);
        assertEquals(7, events.get(1).requestCode);
        assertEquals("year_1_vip", AppPrefs.getString2("vip_id", ""));

        // is_vip is cleared first so the effect of the next constructor is visible; the new
        // instance itself is not kept, because the query runs during construction.
        AppPrefs.putBoolean2("is_vip", false);
        new BillingManager(RuntimeEnvironment.getApplication());
        assertTrue(AppPrefs.getBoolean2("is_vip", false));

        BillingClient.setTestAnswers(false, Collections.<SkuDetails>emptyList());
        // With a false answer, constructing again clears is_vip.
        new BillingManager(RuntimeEnvironment.getApplication());
        assertFalse(AppPrefs.getBoolean2("is_vip", false));
    }
}
