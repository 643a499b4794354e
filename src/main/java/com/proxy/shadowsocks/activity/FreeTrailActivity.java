/*
 * Offer screen for a free trial. On opening it stores the time in milliseconds and logs an
 * analytics event. The trial button starts a purchase flow with request code 3, and "no thanks"
 * just closes the screen. The activity is registered on the default EventBus from onCreate to
 * onDestroy to receive PurchaseEvent. A successful code-3 purchase shows PurchaseDialog; once it
 * is dismissed, VipActivity2 opens and this screen closes.
 */
package com.proxy.shadowsocks.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.event.PurchaseEvent;
import com.proxy.shadowsocks.view.PurchaseDialog;

import free.vpn.unblock.proxy.sailfish.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FreeTrailActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.free_trail) {
            // The click is logged after the purchase flow is launched, whatever the purchase
            // result.
            BaseApplication.getInstance().getBillingManager().launchPurchaseFlow(this, "month_1_vip_free_trail", 3);
            Answers.getInstance().logCustom(new CustomEvent("FreeTrailActivityClick"));
        } else if (view.getId() == R.id.no_thanks) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_trail_activity_layout);
        // Registered before the buttons get listeners, so a purchase started from this screen can
        // reach onPurchaseEvent; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        findViewById(R.id.free_trail).setOnClickListener(this);
        findViewById(R.id.no_thanks).setOnClickListener(this);
        // Stored under "free_trial_activity_show_time" each time the screen is created, including
        // re-creation.
        AppPrefs.putLong2("free_trial_activity_show_time", System.currentTimeMillis());
        Answers.getInstance().logCustom(new CustomEvent("FreeTrailActivityShow"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handled on the main thread because it shows a dialog. Only response 0 with request 3 is
     * handled, matching the 3 passed to launchPurchaseFlow in onClick.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseEvent(PurchaseEvent event) {
        if (event.responseCode == 0 && event.requestCode == 3) {
            Answers.getInstance().logCustom(new CustomEvent("FreeTrailActivityBuySuccess"));
            new PurchaseDialog(FreeTrailActivity.this).setListener(new PurchaseDialog.PurchaseDismissListener() {
                @Override
                public void onDismissed() {
                    // Opening VipActivity2 and then finishing means back does not return to this
                    // offer.
                    Intent intent = new Intent(FreeTrailActivity.this, VipActivity2.class);
                    startActivity(intent);
                    finish();
                }
            }).show();
        }

    }
}
