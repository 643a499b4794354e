/*
 * Notice dialog that reuses available_china_dialog_layout and the same window sizing as the
 * fixed-text dialog, but takes its message from AppPrefs.getMessageBody(). show() also records,
 * through AppPrefs.setHasShowMessage(true), that the notice was displayed.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.proxy.prefs.AppPrefs;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class RegionNoticeDialog extends Dialog implements View.OnClickListener {

    public RegionNoticeDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.update_message)).setText(AppPrefs.getMessageBody());

        findViewById(R.id.ok).setOnClickListener(this);
    }

    private void onViewsReady() {}

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.ok) {
            dismiss();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.available_china_dialog_layout);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // The width is 310/360 of the display and the height keeps a 936:891 ratio to it, as in
        // the fixed-text dialog.
        lp.width = display.getWidth() * 310 / 360;
        lp.height = lp.width * 891 / 936;

        getWindow().setAttributes(lp);

        setupViews();
        onViewsReady();
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show() and on every call, including repeat shows.
        AppPrefs.setHasShowMessage(true);
    }
}
