/*
 * Title-less dialog with the MyDialog style and purchase_dialog_layout; its snap_alert_sure button
 * closes it. Every dismissal, by the button or any other way, reaches onDismissed if a listener is
 * set. setListener returns this, so it can be chained before show().
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class PurchaseDialog {

    private Dialog dialog;
    private PurchaseDismissListener listener;

    public PurchaseDialog(Context context) {
        this.dialog = new Dialog(context, R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.purchase_dialog_layout);
        // The listener field is read at dismiss time, so a listener set after construction still
        // receives the callback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (PurchaseDialog.this.listener != null) {
                    PurchaseDialog.this.listener.onDismissed();
                }
            }
        });

        dialog.findViewById(R.id.snap_alert_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PurchaseDialog.this.dialog != null) {
                    PurchaseDialog.this.dialog.dismiss();
                }
            }
        });
    }

    public PurchaseDialog setListener(PurchaseDismissListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // Skips the call while the dialog is already showing, so repeated calls leave one window.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public interface PurchaseDismissListener {
        void onDismissed();
    }

}
