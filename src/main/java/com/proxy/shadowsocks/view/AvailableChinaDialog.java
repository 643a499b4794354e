/*
 * Fixed-message dialog. onCreate sets the layout and sizes the window from the screen width.
 * setupViews then fills update_message with HTML text containing a red span and makes the ok
 * button close the dialog. setupViews runs only after setContentView, because its findViewById
 * calls need the content view in place.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class AvailableChinaDialog extends Dialog implements View.OnClickListener {


    public AvailableChinaDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    private void setupViews() {
        // From API 24, fromHtml takes a mode flag; the single-argument form is used below that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.update_message)).setText(Html.fromHtml("检测到您的系统语言为<font color='#FF0000'>中文</font>，根据相关政策，该地区暂不提供服务，感谢您的理解和支持！", Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) findViewById(R.id.update_message)).setText(Html.fromHtml("检测到您的系统语言为<font color='#FF0000'>中文</font>，根据相关政策，该地区暂不提供服务，感谢您的理解和支持！"));
        }

        findViewById(R.id.ok).setOnClickListener(this);
    }

    /**
     * Empty hook called right after setupViews.
     */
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

        // The width is 310/360 of the display, and the height keeps a 936:891 width-to-height
        // ratio. For example, a 1080 px screen gives 1080*310/360 = 930 wide and 930*891/936 = 885
        // tall with integer division.
        lp.width = display.getWidth() * 310 / 360;
        lp.height = lp.width * 891 / 936;

        getWindow().setAttributes(lp);
        
        setupViews();
        onViewsReady();
    }
}
