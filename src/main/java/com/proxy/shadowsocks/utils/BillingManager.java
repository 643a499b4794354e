/*
 * Wraps a Play Billing client for subscriptions. The constructor connects, and a successful setup
 * queries owned subscriptions and mirrors them into the is_vip, vip_id and vip_time preferences.
 * Results of launchPurchaseFlow arrive in onPurchasesUpdated, which updates the same preferences
 * and posts a PurchaseEvent. That event carries the request code stored at launch so the receiver
 * can match it. SKU detail queries are forwarded asynchronously to the caller's listener.
 */
package com.proxy.shadowsocks.utils;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.event.PurchaseEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Holds only the latest request code; launching again before a result arrives overwrites it.
     */
    public int purchaseRequestCode = 0;
    /**
     * Set only from the setup result; the disconnect callback leaves it unchanged.
     */
    public boolean billingReady;

    private final BillingClient billingClient;

    public BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        connect();
    }

    public void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    billingReady = true;
                    queryVipPurchases();
                } else {
                    billingReady = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Queries cached subscriptions synchronously. Any purchase marks the user VIP, with the first
     * entry supplying SKU and time. An empty list clears is_vip but not vip_id or vip_time, and a
     * null result changes nothing.
     */
    public void queryVipPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result != null) {
            List<Purchase> purchases = result.getPurchasesList();
            if (purchases != null && purchases.size() > 0) {
                AppPrefs.putBoolean2("is_vip", true);
                AppPrefs.putString2("vip_id", purchases.get(0).getSku());
                AppPrefs.putLong2("vip_time", purchases.get(0).getPurchaseTime());
            } else {
                AppPrefs.putBoolean2("is_vip", false);
            }
        }
    }

    /**
     * Only an OK code with at least one purchase sets VIP. Cancellations and errors leave
     * preferences unchanged but still post the event with their response code.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchases != null && purchases.size() > 0) {
                AppPrefs.putBoolean2("is_vip", true);
                AppPrefs.putString2("vip_id", purchases.get(0).getSku());
                AppPrefs.putLong2("vip_time", purchases.get(0).getPurchaseTime());
            }
        }
        EventBus.getDefault().post(new PurchaseEvent(responseCode, purchaseRequestCode));
    }

    /**
     * Always launches a subscription flow, whatever the product id.
     */
    public void launchPurchaseFlow(Activity activity, String productId, int requestCode) {
        purchaseRequestCode = requestCode;
        BillingFlowParams ePurchaseParams = BillingFlowParams
                .newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSku(productId)
                .build();
        billingClient.launchBillingFlow(activity, ePurchaseParams);
    }

    public void querySkuDetails(String skuType, List<String> skuList, final SkuDetailsResponseListener listener) {
        SkuDetailsParams skuDetailsParams = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build();
        // The wrapper lets a null listener be passed; the result is then dropped.
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (listener != null) {
                    listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                }
            }
        });
    }
}
