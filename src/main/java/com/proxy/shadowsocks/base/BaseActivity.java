package com.proxy.shadowsocks.base;

import android.support.v7.app.AppCompatActivity;

/** Base of every screen: an AppCompat activity, so each screen can set its own Toolbar. */
public class BaseActivity extends AppCompatActivity {
}
