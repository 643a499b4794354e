/*
 * Title-less dialog built from main_disconn_alert, with two buttons and an ad_layout container.
 * The negative button dismisses the dialog and then calls
 * VpnManager.getInstance().setConnecting(true); the positive button only dismisses it. The dismiss
 * listener releases nativeAd when the dialog closes. show() opens the dialog only if it is not
 * already showing.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.proxy.shadowsocks.utils.VpnManager;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class MainDisconnectDialog {

    /**
     * Released by the dismiss listener; while it is null, closing the dialog releases nothing.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Looked up once, from the content view inflated in the constructor.
     */
    private RelativeLayout adLayout;
    private Dialog dialog;

    public MainDisconnectDialog(Context context) {
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.main_disconn_alert);
        dialog.findViewById(R.id.snap_alert_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainDisconnectDialog.this.dialog != null) {
                    MainDisconnectDialog.this.dialog.dismiss();
                }
                
                // Runs after dismiss, so the dismiss listener has already run by the time the
                // connecting flag is set.
                VpnManager.getInstance().setConnecting(true);
            }
        });
        dialog.findViewById(R.id.snap_alert_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainDisconnectDialog.this.dialog != null) {
                    MainDisconnectDialog.this.dialog.dismiss();
                }
            }
        });

        // Fires on every dismissal, including back press and either button. It calls destroy() only when
        // nativeAd is non-null.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
            }
        });

        adLayout = dialog.findViewById(R.id.ad_layout);

    }

    public void show() {
        if (!isShowing()) {
            dialog.show();
        }
    }


    public boolean isShowing() {
        return dialog.isShowing();
    }

}
