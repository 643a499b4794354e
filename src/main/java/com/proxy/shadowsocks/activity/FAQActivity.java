/*
 * Shows the FAQ as an expandable list filled by FaqAdapter. The toolbar's up arrow closes the
 * screen, and the more button opens feedback through AppUtils.openFeedback.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.proxy.shadowsocks.adapter.FaqAdapter;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.utils.AppUtils;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class FAQActivity extends BaseActivity {

    private ExpandableListView listView;

    private FaqAdapter adapter;

    private ImageView moreButton;

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.faq_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });
        moreButton = findViewById(R.id.faq_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openFeedback();
            }
        });
        listView = findViewById(R.id.list);
        // A null indicator removes the default expand arrow from each group row.
        listView.setGroupIndicator(null);
        adapter = new FaqAdapter();
        // The texts are loaded before the adapter is attached, so the list has its content when
        // first shown.
        adapter.loadTexts();
        listView.setAdapter(adapter);
    }

    private void closePage() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        initViews();
    }
}
