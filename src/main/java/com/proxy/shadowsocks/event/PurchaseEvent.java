package com.proxy.shadowsocks.event;

/** Posted after a purchase flow: the billing response code and the caller's request code. */
public class PurchaseEvent {
    public final int responseCode;
    public final int requestCode;

    public PurchaseEvent(int responseCode, int requestCode) {
        this.responseCode = responseCode;
        this.requestCode = requestCode;
    }
}
