/*
 * Shows proxy servers in a two-page pager, VIP first and free second, from server data cached in
 * AppPrefs, and applies a tapped server through VpnManager or sends non-VIP users to VipActivity2.
 * onCreateView registers on the EventBus, inflates and looks up the views, starts a
 * ServerListLoader fetch when needed, and only then calls setupViews, which depends on those
 * views. Touch and scroll listeners on both lists toggle whether an ancestor may intercept
 * touches, so a list keeps the gesture while scrolled and releases it at its top. Integer events
 * reload both adapters or report failure, and purchase events refresh the VIP-dependent rows and
 * the free-trial banner.
 */
package com.proxy.shadowsocks.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.activity.VipActivity2;
import com.proxy.shadowsocks.adapter.MainPagerAdapter;
import com.proxy.shadowsocks.adapter.ServerListAdapter;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.bean.ServerData;
import com.proxy.shadowsocks.event.PurchaseEvent;
import com.proxy.shadowsocks.utils.AppUtils;
import com.proxy.shadowsocks.utils.ProxyHelper;
import com.proxy.shadowsocks.utils.ServerInfo;
import com.proxy.shadowsocks.utils.ServerListLoader;
import com.proxy.shadowsocks.utils.VpnManager;
import com.proxy.shadowsocks.view.PurchaseDialog;
import com.proxy.shadowsocks.view.ServerRefreshView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class ServerListFragment extends Fragment {
    private ListView serverListView;
    private RelativeLayout vipPageView;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ServerListAdapter serverAdapter;
    private ServerListAdapter vipAdapter;

    /**
     * Both lists stay null until loadServers gets a non-null parse result, and the adapters and
     * click handlers index into them directly.
     */
    private List<ServerBean> servers;
    private List<ServerBean> vipServers;
    private ListView vipListView;
    private ServerRefreshView refreshView;
    private RelativeLayout freeTrialView;

    /**
     * Must run after onCreateView has assigned every view field, because it wires adapters and
     * listeners onto them right away.
     */
    private void setupViews() {
        loadServers();
        pagerAdapter = new MainPagerAdapter();

        // Page 0 is the VIP page and page 1 the free list, matching the order the tabs are added,
        // so a tab's position is also its page index.
        pagerAdapter.pages.add(vipPageView);
        pagerAdapter.pages.add(serverListView);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.addTab(tabLayout.newTab().setText("VIP"));
        tabLayout.addTab(tabLayout.newTab().setText("Free"));

        tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab moves the pager to the same index; unselect and reselect need no action.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        serverAdapter = new ServerListAdapter(false);
        serverAdapter.setServers(servers);
        serverListView.setAdapter(serverAdapter);
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions at or beyond the list size are ignored, so a click there changes
                // nothing.
                if (i < servers.size()) {
                    ServerBean s = servers.get(i);
                    // In the free list only rows flagged VIP are gated; if the is_vip preference
                    // is not true, those rows open the purchase screen instead of being applied.
                    if (s.isVip() && !AppPrefs.getBoolean2("is_vip", false)) {
                        Intent intent = new Intent(getContext(), VipActivity2.class);
                        startActivity(intent);
                    } else {
                        // host holds the URL built by ProxyHelper.buildSsUrl rather than the bare
                        // host, and vip is set false for every pick from this list, including
                        // VIP-flagged rows.
                        ServerInfo info = new ServerInfo();
                        info.displayName = s.getName();
                        info.host = ProxyHelper.buildSsUrl(s.getHost(), s.getPort());
                        info.countryCode = s.getCountryCode();
                        info.vip = false;
                        VpnManager.getInstance().applyServer(info);
                        // This adapter gets true and the VIP adapter false, the reverse of the VIP
                        // list's handler, so the two lists are always updated as a pair.
                        serverAdapter.updateSelectedName(true);
                        vipAdapter.updateSelectedName(false);
                    }
                }
            }
        });
        // At scroll offset 0 the grandparent may intercept touches again; any other offset keeps
        // the gesture with this list.
        serverListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if (absListView.getParent() != null) {
                    if (getListScrollY() == 0) {
                        absListView.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        absListView.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
        });
        // On ACTION_DOWN the list claims the gesture only if it is already scrolled, and ACTION_UP
        // releases it; other actions such as MOVE or CANCEL leave the flag as it was.
        serverListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                if (v.getParent() != null) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (getListScrollY() != 0) {
                                //listview 可以滚动的时候不让父类处理触摸事件
                                v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning true from an OnTouchListener stops the view from calling its own
                // onTouchEvent, so it is called here by hand to keep scrolling and item clicks
                // working.
                v.onTouchEvent(event);
                return true;
            }
        });

        vipAdapter = new ServerListAdapter(true);
        vipAdapter.setServers(vipServers);
        vipListView.setAdapter(vipAdapter);

        vipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i < vipServers.size()) {
                    ServerBean s = vipServers.get(i);
                    // Unlike the free list, every row here is gated: the whole list needs the
                    // is_vip preference to be true, whatever the row's own flag.
                    if (!AppPrefs.getBoolean2("is_vip", false)) {
                        Intent intent = new Intent(getContext(), VipActivity2.class);
                        startActivity(intent);
                    } else {
                        ServerInfo info = new ServerInfo();
                        info.displayName = s.getName();
                        info.host = ProxyHelper.buildSsUrl(s.getHost(), s.getPort());
                        info.countryCode = s.getCountryCode();
                        // Picks from this list are applied with vip true, and the selection update
                        // below mirrors the free list's handler.
                        info.vip = true;
                        VpnManager.getInstance().applyServer(info);
                        vipAdapter.updateSelectedName(true);
                        serverAdapter.updateSelectedName(false);
                    }
                }
            }
        });
        vipListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // This handler climbs one parent further than the free list's, since this list is
                // nested inside vipPageView rather than being a page itself; each level is
                // null-checked first.
                if (absListView.getParent() != null && absListView.getParent().getParent() != null && absListView.getParent().getParent().getParent() != null) {
                    ViewParent interceptingParent = absListView.getParent().getParent().getParent();
                    if (getVipListScrollY() == 0) {
                        interceptingParent.requestDisallowInterceptTouchEvent(false);
                    } else {
                        interceptingParent.requestDisallowInterceptTouchEvent(true);
                    }
                }

            }
        });
        vipListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if (v.getParent() != null && v.getParent().getParent() != null) {
                    // The ancestor three levels up receives the same down/up intercept rule as the
                    // free list's handler.
                    ViewParent interceptingParent = v.getParent().getParent().getParent();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (getVipListScrollY() != 0) {
                                //listview 可以滚动的时候不让父类处理触摸事件
                                interceptingParent.requestDisallowInterceptTouchEvent(true);
                            } else {
                                interceptingParent.requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            interceptingParent.requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Reads the cached server data, with an empty default, and parses it through
     * AppUtils.parseServerList. When parsing yields null, servers and vipServers keep whatever
     * they held before, which is null before the first successful load.
     */
    private void loadServers() {
        String serverData = AppPrefs.getString2("server_data_key_new", "");
        ServerData s = AppUtils.parseServerList(serverData);
        if (s != null) {
            servers = s.getServers();
            vipServers = s.getVipServers();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Balanced by the EventBus call in onDestroyView().
        EventBus.getDefault().register(this);

        // The layouts are inflated with a null root, so their own root layout parameters are not
        // applied here.
        View v = LayoutInflater.from(getContext()).inflate(R.layout
                .server_list_fragment_layout, null);

        serverListView = (ListView) LayoutInflater.from(getContext()).
                inflate(R.layout.server_view_pager_item, null);


        vipPageView = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.server_view_pager_item_vip, null);

        // Both views are looked up inside the VIP page, not the fragment's root layout.
        vipListView = vipPageView.findViewById(R.id.list_view);
        freeTrialView = vipPageView.findViewById(R.id.free_trail);
        freeTrialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is the value onPurchaseEvent checks before showing the purchase
                // dialog, so this banner is the path that leads to it.
                BaseApplication.getInstance().getBillingManager().launchPurchaseFlow(getActivity(), "month_1_vip_free_trail", 2);
                Answers.getInstance().logCustom(new CustomEvent("ServerListFragmentClick"));
            }
        });

        // The banner shows only while the is_vip preference is false; onPurchaseEvent applies the
        // same rule again after a purchase.
        if (AppPrefs.getBoolean2("is_vip", false)) {
            freeTrialView.setVisibility(View.GONE);
        } else {
            freeTrialView.setVisibility(View.VISIBLE);
        }
        viewPager = v.findViewById(R.id.view_pager);
        tabLayout = v.findViewById(R.id.tab_layout);
        refreshView = v.findViewById(R.id.refreshView);
        // If a load is already running, the spinner is simply shown. Otherwise a new load starts
        // only when no cached data exists, so cached data with no load in progress shows no
        // spinner. onEventRefreshServerData stops the spinner when the result arrives.
        if (ServerListLoader.getInstance().loading) {
            refreshView.startRefresh();
        } else {
            final String serverData = AppPrefs.getString2("server_data_key_new", "");
            if (TextUtils.isEmpty(serverData)) {
                refreshView.startRefresh();
                ServerListLoader.getInstance().loadServerList(false);
            }
        }
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a load is running, so repeated taps never start
                // overlapping loads.
                if (!ServerListLoader.getInstance().loading) {
                    refreshView.startRefresh();
                    ServerListLoader.getInstance().loadServerList(false);
                }
            }
        });
        setupViews();
        return v;
    }

    /**
     * Estimates the VIP list's pixel offset as the first child's distance above the list top plus
     * the first visible position times that child's height, assuming equal row heights. For
     * example, position 3 with 100 px rows and top -40 gives 40 + 300 = 340. An empty list returns
     * 0. Callers only test for 0, so any other value, including a negative one when the first
     * row's top sits below the list edge, counts as scrolled.
     */
    public int getVipListScrollY() {
        int scrollY = 0;
        View c = vipListView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = vipListView.getFirstVisiblePosition();
        int top = c.getTop();

        scrollY = -top + firstVisiblePosition * c.getHeight();
        return scrollY;
    }

    /**
     * Uses the same estimate as getVipListScrollY, applied to the free list.
     */
    public int getListScrollY() {
        int scrollY = 0;
        View c = serverListView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = serverListView.getFirstVisiblePosition();
        int top = c.getTop();

        scrollY = -top + firstVisiblePosition * c.getHeight();
        return scrollY;
    }

    /**
     * Runs on the main thread for every Integer posted on the default bus: 1 means a successful
     * load and 2 a failure, and any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshServerData(Integer event) {
        if (event.intValue() == 1) {
            refreshView.stopRefresh();
            // If the new data fails to parse, the adapters receive the previous lists, yet the
            // success toast still shows.
            loadServers();
            serverAdapter.setServers(servers);
            vipAdapter.setServers(vipServers);
            // Setting the adapters again makes both lists redraw from their first row.
            serverListView.setAdapter(serverAdapter);
            vipListView.setAdapter(vipAdapter);
            Toast.makeText(getContext(), getContext().getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
        } else if (event.intValue() == 2) {
            refreshView.stopRefresh();
            Toast.makeText(getContext(), getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseEvent(PurchaseEvent event) {
        // Response 0 is treated as success. Rows are redrawn so they can reflect the new VIP state.
        if (event.responseCode == 0) {
            if (serverAdapter != null) {
                serverAdapter.notifyDataSetChanged();
            }
            if (vipAdapter != null) {
                vipAdapter.notifyDataSetChanged();
            }

            // The banner reads is_vip afresh, so it hides only if that preference is already true
            // when the event arrives.
            if (freeTrialView != null) {
                if (AppPrefs.getBoolean2("is_vip", false)) {
                    freeTrialView.setVisibility(View.GONE);
                } else {
                    freeTrialView.setVisibility(View.VISIBLE);
                }
            }
            // Only request 2, the request used by the free-trial banner, shows the dialog. Dismissing
            // the dialog opens VipActivity2.
            if (event.requestCode == 2) {
                Answers.getInstance().logCustom(new CustomEvent("ServerListFragmentBuySuccess"));
                PurchaseDialog dialog = new PurchaseDialog(getActivity());
                dialog.setListener(new PurchaseDialog.PurchaseDismissListener() {
                    @Override
                    public void onDismissed() {
                        Intent intent = new Intent(getActivity(), VipActivity2.class);
                        getActivity().startActivity(intent);
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Unregistering here pairs with the registration in onCreateView. EventBus throws if an
     * already registered subscriber is registered again, so the next onCreateView would fail
     * without this call, and handlers would keep touching views of a destroyed hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
