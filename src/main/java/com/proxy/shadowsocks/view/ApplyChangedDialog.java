/*
 * Wraps a title-less Dialog built from apply_changed_alert and forwards its two buttons to an
 * optional ApplyChangedListener. Each button first dismisses the dialog, then calls onNegative or
 * onPositive. Both click handlers read the listener field at click time, so a listener set after
 * construction still receives the callbacks. show() does nothing while the dialog is already
 * showing.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class ApplyChangedDialog {

    private Dialog dialog;
    /**
     * May stay null; the buttons then only dismiss.
     */
    private ApplyChangedListener listener;

    public ApplyChangedDialog(Context context) {
        this.dialog = new Dialog(context);
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.apply_changed_alert);
        dialog.findViewById(R.id.snap_alert_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplyChangedDialog.this.dialog != null) {
                    ApplyChangedDialog.this.dialog.dismiss();
                }

                if (listener != null) {
                    listener.onNegative();
                }
            }
        });
        dialog.findViewById(R.id.snap_alert_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplyChangedDialog.this.dialog != null) {
                    ApplyChangedDialog.this.dialog.dismiss();
                }

                if (listener != null) {
                    listener.onPositive();
                }
            }
        });

    }

    public void show() {
        if (!isShowing()) {
            dialog.show();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setListener(ApplyChangedListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public interface ApplyChangedListener {
        void onPositive();
        void onNegative();
    }
}
