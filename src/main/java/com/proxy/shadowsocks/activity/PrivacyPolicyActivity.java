/*
 * Shows the privacy policy screen: all its content comes from the inflated layout, and that
 * layout's toolbar becomes the action bar.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;

import com.proxy.shadowsocks.base.BaseActivity;

import free.vpn.unblock.proxy.sailfish.pro.R;

/** Shows the privacy policy text. */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setSupportActionBar(findViewById(R.id.toolbar));
    }
}
