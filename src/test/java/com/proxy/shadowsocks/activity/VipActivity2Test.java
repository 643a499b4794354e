/*
 * Tests the VIP purchase screen against a BillingClient whose answers each test sets with
 * setTestAnswers: whether the flow succeeds, and which SKU details to return. A free user sees the
 * plan layout with prices. A successful purchase shows a dialog, stores the product id in
 * AppPrefs, hides the plans and shows a card with the plan's picture and expiry date. A user who
 * is already VIP opens straight onto the card. Assertions read the prefs "vip_id" and "is_vip"
 * that the billing side writes.
 */
package com.proxy.shadowsocks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.base.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
public class VipActivity2Test {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    /**
     * Casts the view, so the id must belong to a TextView.
     */
    private static String text(VipActivity2 vip, int id) {
        return ((TextView) vip.findViewById(id)).getText().toString();
    }

    /**
     * Builds the expected expiry label as today plus one unit of the given Calendar field (YEAR or
     * MONTH), in MM/dd/yyyy with the default locale and time zone, computed at assertion time.
     */
    private static String expiry(int field) {
        Calendar date = Calendar.getInstance();
        date.add(field, 1);
        return "Exp.Date " + new SimpleDateFormat("MM/dd/yyyy").format(date.getTime());
    }

    @Test
    public void freeUserSeesPlansWithPricesAndABoughtYearShowsItsCard() {
        // Prices come from the SKU list, and the screen shows each price with "/month" appended
        // unchanged: the year SKU's $2.49 shows as "$2.49/month", with no division.
        BillingClient.setTestAnswers(true, Arrays.asList(new SkuDetails("month_1_vip", "$4.99"),
                new SkuDetails("year_1_save_vip", "$2.49")));
        VipActivity2 vip = Robolectric.buildActivity(VipActivity2.class).setup().get();
        assertEquals(View.VISIBLE, vip.findViewById(R.id.sku_layout).getVisibility());
        assertEquals("$4.99/month", text(vip, R.id.month1_price));
        assertEquals("$2.49/month", text(vip, R.id.year1_price));

        // The earlier setTestAnswers(true, ...) still applies, so this purchase succeeds.
        vip.findViewById(R.id.year1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The stored id is year_1_vip, although the displayed year price came from the
        // year_1_save_vip SKU.
        assertEquals("year_1_vip", AppPrefs.getString2("vip_id", ""));
        assertEquals(View.GONE, vip.findViewById(R.id.sku_layout).getVisibility());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.vip_card).getVisibility());
        // The Robolectric shadow reports which drawable resource the image was created from, which
        // identifies the one-year card.
        assertEquals(R.drawable.card_1_year, shadowOf(((ImageView) vip.findViewById(R.id.card_pic)).getDrawable()).getCreatedFromResId());
        assertEquals(expiry(Calendar.YEAR), text(vip, R.id.exp_data));
    }

    @Test
    public void eachPlanLaunchesItsProductAndAnUnpaidFlowChangesNothing() {
        VipActivity2 vip = Robolectric.buildActivity(VipActivity2.class).setup().get();
        // No answers were set after resetApp in this test, and the month click leaves the plans
        // visible with is_vip false, so this flow does not pay.
        vip.findViewById(R.id.month1).performClick();
        assertEquals(View.VISIBLE, vip.findViewById(R.id.sku_layout).getVisibility());
        assertTrue(!AppPrefs.getBoolean2("is_vip", false));

        // Switching to a succeeding answer before the trial click makes the trial purchase go
        // through and store month_1_vip_free_trail, with an expiry one month ahead.
        BillingClient.setTestAnswers(true, Collections.<SkuDetails>emptyList());
        vip.findViewById(R.id.free_trail).performClick();
        assertEquals("month_1_vip_free_trail", AppPrefs.getString2("vip_id", ""));
        assertEquals(expiry(Calendar.MONTH), text(vip, R.id.exp_data));
    }

    @Test
    public void vipUserSeesOnlyTheCard() {
        BillingClient.setTestAnswers(true, Collections.<SkuDetails>emptyList());
        // The purchase is made through the application's billing manager before the activity
        // exists, so the screen is already in the VIP state when it is created.
        BaseApplication.getInstance().getBillingManager().launchPurchaseFlow(null, "month_1_vip", 1);
        VipActivity2 vip = Robolectric.buildActivity(VipActivity2.class).setup().get();
        assertEquals(View.GONE, vip.findViewById(R.id.sku_layout).getVisibility());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.vip_card).getVisibility());
    }
}
