/*
 * Shows an update dialog sized from the screen width, with a message and a store link both read
 * from AppPrefs. Tapping the underlined link or the go button builds the store address from the
 * stored package name and passes it to AppUtils.openUrlInStore. The dialog stays open after the
 * tap.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.utils.AppUtils;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    public UpdateDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    private void setupContent() {
        TextView tv = findViewById(R.id.update_message);
        TextView link = findViewById(R.id.link);
        // setFlags replaces all existing paint flags with the underline flag alone.
        link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextView go = findViewById(R.id.go_gp);
        link.setOnClickListener(this);
        go.setOnClickListener(this);
        // Absent keys fall back to empty strings, giving a blank message and a link that ends
        // right after "id=".
        String message = AppPrefs.getString2("update_message", "");


        tv.setText(message);
        String vpnPackage = AppPrefs.getString2("current_package", "");
        String url = "https://play.google.com/store/apps/details?id=" + vpnPackage;
        link.setText(url);
    }

    private void setupPlaceholder() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The package is read again at click time, so a preference change after the dialog opened
        // is used here, even though the shown link text is not updated.
        if (view.getId() == R.id.link || view.getId() == R.id.go_gp) {
            String vpnPackage = AppPrefs.getString2("current_package", "");
            String url = "https://play.google.com/store/apps/details?id=" + vpnPackage;
            AppUtils.openUrlInStore(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog_layout);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Same sizing as the rating dialog: 310/360 of the display width, with height at 891/936
        // of that width.
        layoutParams.width = display.getWidth() * 310 / 360;
        layoutParams.height = layoutParams.width * 891 / 936;
        getWindow().setAttributes(layoutParams);

        setupContent();
        setupPlaceholder();
    }
}
