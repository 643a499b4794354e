/*
 * Subscription screen that shows either the purchasable plans with their store prices or, for a
 * user flagged as VIP in preferences, a card with the plan's expiry date. The billing manager is
 * connected at creation, and prices are queried only if it reports ready at that moment. Each plan
 * button logs an analytics event and starts a purchase flow with request code 1. The result comes
 * back as a PurchaseEvent on EventBus, and a matching success shows a dialog and swaps in the
 * card. The card's expiry is derived from the stored purchase time and plan id.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.event.PurchaseEvent;
import com.proxy.shadowsocks.view.ContentTextView;
import com.proxy.shadowsocks.view.PurchaseDialog;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipActivity2 extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_activity_layout2);
        // loadSkuDetails reads billingReady right after this call without waiting, so prices
        // appear only if the manager is already ready.
        BaseApplication.getInstance().getBillingManager().connect();

        EventBus.getDefault().register(this);

        findViewById(R.id.back).setOnClickListener(this);

        // The layout choice rests only on the stored flag. The plan buttons get click listeners
        // only in the non-VIP branch.
        if(AppPrefs.getBoolean2("is_vip", false)) {
            showVipCard();
        } else {
            findViewById(R.id.sku_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.vip_card).setVisibility(View.GONE);
            loadSkuDetails();
            findViewById(R.id.free_trail).setOnClickListener(this);
            findViewById(R.id.month1).setOnClickListener(this);
            findViewById(R.id.year1).setOnClickListener(this);
        }

        Answers.getInstance().logCustom(new CustomEvent("VipActivityShow"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseEvent(PurchaseEvent event) {
        // The dialog and card appear only for this exact response and request pair. Any other
        // purchase event changes nothing on screen.
        if (event.responseCode == 0 && event.requestCode == 1) {
            PurchaseDialog purchaseDialog = new PurchaseDialog(this);
            purchaseDialog.show();
            showVipCard();
            // The sku attribute is read from preferences, not from the event, so it reflects
            // whatever id is stored at this point.
            Answers.getInstance().logCustom(new CustomEvent("VipActivitySkuBuySuccess").putCustomAttribute("sku", AppPrefs.getString2("vip_id", "")));
        }
    }

    /**
     * Four subscription ids are requested. A response code of 0 with a non-empty list fills in the
     * prices; any other response leaves the price views unchanged.
     */
    private void loadSkuDetails() {
        if (BaseApplication.getInstance().getBillingManager().billingReady) {
            List<String> skuList = new ArrayList<>();
            skuList.add("month_1_vip_free_trail");
            skuList.add("month_1_vip");
            skuList.add("year_1_vip");
            skuList.add("year_1_save_vip");
            BaseApplication.getInstance().getBillingManager().querySkuDetails("subs", skuList , new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    if (responseCode == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                        showPrices(skuDetailsList);
                    }
                }
            });
        }
    }

    /**
     * Each returned item is matched by sku id. The month view gets the month_1_vip price and the
     * year view gets the year_1_save_vip price, each followed by the per_month string. An id
     * missing from the list leaves its string empty, so that view shows only the suffix.
     */
    private void showPrices(List<SkuDetails> skuDetailsList) {
        String prePricePerMonth = "";
        String curPricePerMonth = "";
        String pricePerYear = "";
        for(int  i = 0; i < skuDetailsList.size(); i++) {
            if (skuDetailsList.get(i).getSku().equals("month_1_vip")) {
                prePricePerMonth = skuDetailsList.get(i).getPrice();
            } else if (skuDetailsList.get(i).getSku().equals("year_1_vip")) {
                curPricePerMonth = skuDetailsList.get(i).getPrice();
            } else if (skuDetailsList.get(i).getSku().equals("year_1_save_vip")) {
                pricePerYear = skuDetailsList.get(i).getPrice();
            }
        }

        TextView month1price = findViewById(R.id.month1_price);
        month1price.setText(prePricePerMonth + getResources().getString(R.string.per_month));

        TextView year1price = findViewById(R.id.year1_price);
        year1price.setText(pricePerYear + getResources().getString(R.string.per_month));

        findViewById(R.id.save_text).setVisibility(View.VISIBLE);
    }

    /**
     * Expiry is one month after vip_time for the monthly or trial id, which is also the default
     * when no id is stored, and one year after for year_1_vip. Any other id keeps the stored time
     * and the current card image. Without a stored time, the current time is used. For example, a
     * time in month index 11 sets MONTH to 12, which the lenient Calendar rolls into month 0 of
     * the next year.
     */
    private void showVipCard() {
        findViewById(R.id.sku_layout).setVisibility(View.GONE);
        findViewById(R.id.vip_card).setVisibility(View.VISIBLE);
        Date date = new Date(AppPrefs.getLong2("vip_time", System.currentTimeMillis()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (AppPrefs.getString2("vip_id", "month_1_vip").equals("month_1_vip") ||
                AppPrefs.getString2("vip_id", "month_1_vip").equals("month_1_vip_free_trail")) {
            ImageView card = findViewById(R.id.card_pic);
            card.setImageResource(R.drawable.card_1_month);

            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        } else if (AppPrefs.getString2("vip_id", "month_1_vip").equals("year_1_vip")) {
            ImageView card = findViewById(R.id.card_pic);
            card.setImageResource(R.drawable.card_1_year);

            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
        }
        Date nextDate = calendar.getTime();
        // Formatted as month/day/year using the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        ContentTextView expDate = findViewById(R.id.exp_data);
        expDate.setText("Exp.Date " + dateFormat.format(nextDate));
    }

    /**
     * All three plans pass request code 1, which is the code onPurchaseEvent checks for.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.month1) {
            Answers.getInstance().logCustom(new CustomEvent("VipActivitySkuClick").putCustomAttribute("sku", "month1"));
            BaseApplication.getInstance().getBillingManager().launchPurchaseFlow(this, "month_1_vip", 1);
        } else if (view.getId() == R.id.free_trail) {
            Answers.getInstance().logCustom(new CustomEvent("VipActivitySkuClick").putCustomAttribute("sku", "free_trail"));
            BaseApplication.getInstance().getBillingManager().launchPurchaseFlow(this, "month_1_vip_free_trail", 1);
        } else if (view.getId() == R.id.year1) {
            Answers.getInstance().logCustom(new CustomEvent("VipActivitySkuClick").putCustomAttribute("sku", "year1"));
            BaseApplication.getInstance().getBillingManager().launchPurchaseFlow(this, "year_1_vip", 1);
        } else if (view.getId() == R.id.back) {
            finish();
        }
    }
}
