/*
 * Shows the about screen: the layout is inflated, its toolbar becomes the action bar, and the
 * version text is set to the app name, a space, then the version name.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.utils.AppUtils;

import free.vpn.unblock.proxy.sailfish.pro.R;

/** About screen: the app's name and version. */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // setSupportActionBar needs the toolbar from the inflated layout, so it must come after
        // setContentView.
        setSupportActionBar(findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " " + AppUtils.getVersionName(this));
    }
}
