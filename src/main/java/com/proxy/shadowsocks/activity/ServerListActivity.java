/*
 * Shows the stored server list, refreshes it through the shared loader, and applies a tapped
 * server to the VPN before closing. The list is parsed from the string stored under
 * "server_data_key_new". If nothing is stored and no load is running, a load starts and the
 * spinner is shown. The loader's outcome arrives as an Integer on EventBus: 1 re-reads the stored
 * string into the adapter, and 2 only stops the spinner and reports failure. Registration in
 * onCreate is paired with unregistration in onDestroy.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.adapter.ServerListAdapter;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.bean.ServerData;
import com.proxy.shadowsocks.utils.AppUtils;
import com.proxy.shadowsocks.utils.ProxyHelper;
import com.proxy.shadowsocks.utils.ServerInfo;
import com.proxy.shadowsocks.utils.ServerListLoader;
import com.proxy.shadowsocks.utils.VpnManager;
import com.proxy.shadowsocks.view.SimpleSwipeRefreshLayout;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    private SimpleSwipeRefreshLayout refreshLayout;
    private ListView listView;

    private ServerListAdapter adapter;
    private List<ServerBean> servers;

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.server_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.list_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // A load that is already running will post its own result event, so only the spinner is
        // turned on here. A new load starts only when nothing has been stored yet.
        if (ServerListLoader.getInstance().loading) {
            refreshLayout.setRefreshing(true);
        } else {
            String last = AppPrefs.getString2("server_data_key_new", "");
            if (TextUtils.isEmpty(last)) {
                refreshLayout.setRefreshing(true);
                ServerListLoader.getInstance().loadServerList(false);
            }
        }
    }

    /**
     * loadServers runs before the adapter is built so that the adapter receives the parsed list.
     */
    private void initAdapter() {
        loadServers();
        adapter = new ServerListAdapter(false);
        adapter.setServers(servers);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * Also re-run after each success event. When the parse returns null, the previous list is left
     * in place rather than cleared.
     */
    private void loadServers() {
        String last = AppPrefs.getString2("server_data_key_new", "");
        ServerData data = AppUtils.parseServerList(last);
        if (data != null) {
            servers = data.getServers();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        initViews();
        initAdapter();

        // Registered after the views and adapter exist, because the event handler touches
        // refreshLayout and adapter.
        EventBus.getDefault().register(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_menu, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread so the views can be changed directly. Codes other than 1 and 2
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshServerData(Integer whatFinish) {
        if (whatFinish == 1) {
            refreshLayout.setRefreshing(false);
            loadServers();
            adapter.setServers(servers);
            // Setting the adapter again makes the list rebind to the newly parsed servers.
            listView.setAdapter(adapter);

            Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
        } else if (whatFinish == 2) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // The index is checked against the current list size so a click never reads past its end.
        // The bean is copied into a ServerInfo whose host combines address and port through
        // ProxyHelper, handed to the VPN manager, and then the screen closes.
        if (index < servers.size()) {
            ServerBean item = servers.get(index);
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.displayName = item.getName();
            serverInfo.host = ProxyHelper.buildSsUrl(item.getHost(), item.getPort());
            serverInfo.countryCode = item.getCountryCode();
            VpnManager.getInstance().applyServer(serverInfo);

            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the up button and the refresh item still fall through to the superclass call.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.server_refresh) {
            onRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A refresh while the loader is busy does nothing, so the pending load's event still stops
        // the spinner. The spinner is switched on only if the swipe gesture has not already shown
        // it.
        if (!ServerListLoader.getInstance().loading) {
            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
            ServerListLoader.getInstance().loadServerList(false);
        }
    }

}
