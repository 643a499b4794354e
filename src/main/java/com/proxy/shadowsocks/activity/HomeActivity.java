/*
 * Runs the main screen of a VPN client: a connect button, a timer and flag shown while connected,
 * a side navigation menu, a bottom sheet for picking a server, and banner, native and interstitial
 * ads. It registers itself as the VpnManager listener in onCreate, so connect, pending and failure
 * callbacks come back here and switch the views between the connected and disconnected layouts.
 * The adLayout overlay is shared by three flows: the connected native ad, the disconnected backup
 * native ad, and the relive ad triggered through EventBus. Flags in AppPrefs, mainly "is_vip" and
 * the per-placement "*_enable" keys, decide whether each ad is requested or shown.
 */
package com.proxy.shadowsocks.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.adapter.NavMenuAdapter;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.core.AppSelectionManager;
import com.proxy.shadowsocks.event.ReliveAdShowEvent;
import com.proxy.shadowsocks.utils.AdManager;
import com.proxy.shadowsocks.utils.AppUtils;
import com.proxy.shadowsocks.utils.DisplayUtil;
import com.proxy.shadowsocks.utils.DrawableUtil;
import com.proxy.shadowsocks.utils.FontUtil;
import com.proxy.shadowsocks.utils.NativeAdPopulator;
import com.proxy.shadowsocks.utils.NotificationHelper;
import com.proxy.shadowsocks.utils.ScreenUtil;
import com.proxy.shadowsocks.utils.ViewUtils;
import com.proxy.shadowsocks.utils.VpnManager;
import com.proxy.shadowsocks.view.AvailableChinaDialog;
import com.proxy.shadowsocks.view.ConnectButton;
import com.proxy.shadowsocks.view.MainDisconnectDialog;
import com.proxy.shadowsocks.view.RateStarDialog;
import com.proxy.shadowsocks.view.RegionNoticeDialog;
import com.proxy.shadowsocks.view.StarChoice;
import com.proxy.shadowsocks.view.UpdateDialog;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives clicks for the drawer button, the VIP button and the connect button, and receives VPN
 * state callbacks once set as the VpnManager listener.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, VpnManager.VpnStateListener {

    private TextView serverNameText;
    private Chronometer timerView;
    private DrawerLayout drawerLayout;
    private MainDisconnectDialog disconnectDialog;
    private AdView adView;
    private ImageView countryImage;
    private LinearLayout noConnectTextLayout, connectedTextLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    private View serverSlideBar;
    /**
     * Set by onServerChanged so that the next collapse of the bottom sheet starts the VPN; cleared
     * once that start has been scheduled.
     */
    private boolean serverListRequested;
    private ConnectButton connectButton;
    private RelativeLayout adLayout;
    private RegionNoticeDialog serverPromptDialog;
    private UpdateDialog packageMismatchDialog;
    private AvailableChinaDialog chinaWarningDialog;
    /**
     * Backs isDestroyed() on API levels below 17, where the framework method does not exist; set
     * in onDestroy.
     */
    private boolean destroyed = false;
    /**
     * Set only when a relive native ad actually arrives, so the timed check in onReliveAdShow can
     * hide an overlay that never got an ad.
     */
    private boolean reliveAdShown;



    /**
     * Builds the banner ad only when the home placement is enabled and the user is not VIP; the
     * banner is added to its container on the first successful load rather than at once, so an
     * empty slot is never inserted.
     */
    private void initViews() {
        if (AppPrefs.getBoolean2("home_enable", true) && !AppPrefs.getBoolean2("is_vip", false)) {
            adView = new AdView(this);
            adView.setAdUnitId(AppPrefs.getHomeAdId());
            adView.setAdSize(AdSize.BANNER);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A banner refresh loads again into the same view, which is then already added.
                    if (adView.getParent() == null) {
                        ((RelativeLayout) findViewById(R.id.adView)).addView(adView);
                    }
                }
            });
            adView.loadAd(adRequest);
        }


        // Every field bound below is used by the VPN callbacks, so initViews must run before
        // initConnection, which may call onConnected straight away.
        adLayout = findViewById(R.id.ad_layout);
        serverNameText = findViewById(R.id.server_name);

        timerView = findViewById(R.id.timer);
        FontUtil.applyRalewayFont(timerView);
        noConnectTextLayout = findViewById(R.id.no_connect_text_layout);
        connectedTextLayout = findViewById(R.id.connected_text_layout);
        countryImage = findViewById(R.id.country_image);
        drawerLayout = findViewById(R.id.main_drawer);
        findViewById(R.id.home_indicate).setOnClickListener(this);
        findViewById(R.id.home_vip).setOnClickListener(this);
        connectButton = findViewById(R.id.connect);
        connectButton.setOnClickListener(this);
        ViewGroup.LayoutParams layoutParams = connectButton.getLayoutParams();
        // The button is made square at 3/10 of the screen width, e.g. a 1080 px wide screen gives
        // a 324 x 324 px button.
        layoutParams.width = ScreenUtil.getScreenWidth(this) * 3 / 10;
        layoutParams.height = layoutParams.width;
        connectButton.setLayoutParams(layoutParams);

        serverSlideBar = findViewById(R.id.server_slide_bar);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // The peek height shows the sheet's title row plus 30 dp, so the collapsed sheet still
        // exposes its header above the button.
        int bottomSheetHeight = DisplayUtil.dpToPx(30.0F) + ViewUtils.measureHeight(findViewById(R.id.server_title_layout));
        bottomSheetBehavior.setPeekHeight(bottomSheetHeight);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float v) {
                // The slide bar fades out over the first 20% of the slide and the button over the
                // first 40%; at offset 0.2 the bar alpha is 0 and the button is drawn at half
                // alpha and half scale.
                serverSlideBar.setAlpha(1 - v / 0.2f);
                float buttonScale = 1 - v / 0.4f;
                connectButton.setAlpha(buttonScale);
                connectButton.setScaleX(buttonScale);
                connectButton.setScaleY(buttonScale);
            }

            @Override
            public void onStateChanged(View view, int state) {
                if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    // A server picked in the list sets serverListRequested and collapses the
                    // sheet; the connect is delayed 200 ms so it starts after the collapse has
                    // settled, and the flag is cleared so an ordinary collapse does not connect.
                    if (serverListRequested) {
                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // When the "available_in_china" flag is off and the device locale
                                // is Chinese, a warning dialog replaces the connect; the dialog is
                                // created once and reused, and not shown twice.
                                if (!AppPrefs.getBoolean2("available_in_china", true)
                                        && AppUtils.isChineseLocale()) {
                                    if (chinaWarningDialog == null)
                                        chinaWarningDialog = new AvailableChinaDialog(HomeActivity.this);
                                    if (!chinaWarningDialog.isShowing())
                                        chinaWarningDialog.show();
                                } else {
                                    VpnManager.getInstance().startVpn(HomeActivity.this);
                                }
                            }
                        }, 200);
                        serverListRequested = false;
                    }

                }
                // The connect button only responds while the sheet is collapsed, so it cannot be
                // tapped through the open server list.
                if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    connectButton.setEnabled(true);
                } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
                    connectButton.setEnabled(false);

                    // An interstitial on opening the server list needs the placement enabled, a
                    // non-VIP user, at least the configured delay since install, and at least
                    // "server_list_ad_time" seconds since the last one (default 10, i.e. 10000
                    // ms).
                    if (AppPrefs.getBoolean2("server_list_enable", true)
                            && !AppPrefs.getBoolean2("is_vip", false)
                            && System.currentTimeMillis() - AppPrefs.getLong2("install_time", 0L) >= AppPrefs.getServerlistAdDelayTime()
                            && System.currentTimeMillis() - AppPrefs.getLong2("server_list_ad_show_time", 0L)
                            >= AppPrefs.getInt2("server_list_ad_time", 10) * 1000) {
                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again after the 100 ms delay because the app may have
                                // gone to the background or the ad may not be ready; the show time
                                // is only stored when an ad is really shown.
                                if (BaseApplication.getInstance().isForeground() && AdManager.getInstance().isInterstitialReady()) {
                                    AdManager.getInstance().showInterstitial();
                                    AppPrefs.putLong2("server_list_ad_show_time", System.currentTimeMillis());
                                    Answers.getInstance().logCustom(new CustomEvent("ServerListAdShow"));
                                }
                            }
                        }, 100);
                    }

                }
            }
        });
    }


    /**
     * App selection is only initialised on Lollipop and later; if the VPN is already running the
     * connected views are restored without the just-connected side effects (no rating dialog, no
     * connected ad).
     */
    private void initConnection() {
        if (AppUtils.isAtLeastLollipop()) {
            AppSelectionManager.init(this);
        }
        // init menu
        setupNavigationMenu();

        if (VpnManager.getInstance().isVpnRunning()) {
            onConnected(false);
        }
        refreshVpnConfig();
    }

    /**
     * Builds the drawer menu from two parallel resource arrays, icons and titles, indexed
     * together, so the title array must have at least as many entries as the icon array.
     */
    private void setupNavigationMenu() {
        final NavMenuAdapter adapter = new NavMenuAdapter(this);
        final ArrayList<StarChoice> menuItems = new ArrayList<>();
        final ListView list = findViewById(R.id.snap_navigation_menu_list);

        // The TypedArray is recycled after the ids are copied out, as the platform requires.
        TypedArray iconRes = getResources().obtainTypedArray(R.array.snap_menu_icon_array);
        int[] icons = new int[iconRes.length()];
        for (int i = 0; i < iconRes.length(); i++)
            icons[i] = iconRes.getResourceId(i, 0);
        iconRes.recycle();
        String[] menuTitles = getResources().getStringArray(R.array.snap_menu_array);
        for (int i = 0; i < icons.length; i++) {
            // For VIP users the upgrade entry keeps its icon but is relabelled with the VIP centre
            // title.
            if (icons[i] == R.drawable.update_vip && AppPrefs.getBoolean2("is_vip", false))
                menuItems.add(new StarChoice(icons[i], getString(R.string.vip_centre)));
            else
                menuItems.add(new StarChoice(icons[i], menuTitles[i]));
        }
        // Below Lollipop the entry at index 1 is dropped; because clicks are dispatched by icon id
        // and not by position, removing it does not shift the other actions.
        if (!AppUtils.isAtLeastLollipop()) {
            menuItems.remove(1);
        }

        adapter.setItems(menuItems);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();

                if (position < menuItems.size()) {
                    // Each StarChoice code is the icon resource id it was built with, so the
                    // switch matches on drawable ids.
                    switch (menuItems.get(position).getCode()) {
                        case R.drawable.update_vip:
                            Intent vipIntent = new Intent(HomeActivity.this, VipActivity2.class);
                            startActivity(vipIntent);
                            break;
                        case R.drawable.ic_using_vpn:
                            Intent appListIntent = new Intent(HomeActivity.this, AppUsingVpnActivity.class);
                            startActivity(appListIntent);
                            break;
                        case R.drawable.about:
                            Intent aboutIntent = new Intent(HomeActivity.this, AboutActivity.class);
                            startActivity(aboutIntent);
                            break;

                        case R.drawable.ic_feedback_about:
                            AppUtils.openFeedback();
                            break;
                        case R.drawable.ic_faq:
                            AppUtils.openFaq();
                            break;
                        case R.drawable.ic_share:
                            AppUtils.shareApp(HomeActivity.this);
                            break;
                        case R.drawable.ic_rate:
                            AppUtils.openInPlayStore();
                            break;
                        case R.drawable.facebook:
                            AppUtils.openFacebookPage(HomeActivity.this);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /*
     * Main Disconnect Dialog
     */
    private MainDisconnectDialog getDisconnectDialog() {
        // Created lazily once and reused for every disconnect tap.
        if (disconnectDialog == null) {
            disconnectDialog = new MainDisconnectDialog(this);
        }
        return disconnectDialog;
    }

    private void refreshVpnConfig() {
        VpnManager.getInstance().getCurrentServer();
    }

    /*
     * show five star dialog
     */
    private void showFiveStarDialog() {
        // Guards against showing a dialog on a finished activity, which would fail to attach its
        // window.
        if (!isDestroyed()) {
            RateStarDialog dialog = new RateStarDialog(this, 2001);
            dialog.setSelection(1);
            dialog.show();
        }
    }

    /**
     * Called when the VPN is no longer up; switches to the disconnected layout, and when connected
     * is true may show the preloaded backup native ad together with the session duration.
     */
    @Override
    public void onConnectionPending(boolean connected) {
        // set connect button
        connectButton.showDisconnected();

        //hide use time
        connectedTextLayout.clearAnimation();
        noConnectTextLayout.clearAnimation();

        connectedTextLayout.setAlpha(0);
        connectedTextLayout.setVisibility(View.GONE);
        noConnectTextLayout.setVisibility(View.VISIBLE);
        noConnectTextLayout.animate().alpha(1).setDuration(1000).start();
        countryImage.animate().alpha(0).setDuration(1200).start();

        // The disconnected ad needs a connection that was actually up, the placement enabled and a
        // non-VIP user; the backup ad is the one preloaded in onConnected.
        if (connected && AppPrefs.getBoolean2("disconnected_enable", true) && !AppPrefs.getBoolean2("is_vip", false)) {
            if (AdManager.getInstance().isBackupNativeAdReady()) {
                try {
                    RelativeLayout layout = (RelativeLayout) LayoutInflater.from(BaseApplication.getInstance())
                            .inflate(R.layout.disconnected_nativead_layout, null);
                    UnifiedNativeAdView adView = layout.findViewById(R.id.adView);
                    // The ad is taken out of AdManager here, so the same ad is not shown twice; a
                    // null result leaves the overlay untouched.
                    UnifiedNativeAd nativeAd = AdManager.getInstance().takeBackupNativeAd();
                    if (nativeAd != null) {
                        TextView durationText = layout.findViewById(R.id.duration_text);
                        // Reads the timer text as last displayed, which is the length of the
                        // connection that just ended.
                        durationText.setText("Duration : " + timerView.getText());
                        NativeAdPopulator.populateNativeAdView(nativeAd, adView);
                        adLayout.removeAllViews();
                        adLayout.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        ImageView closeButton = layout.findViewById(R.id.close_ad);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adLayout.setVisibility(View.GONE);
                            }
                        });
                        // On right-to-left layouts from API 17 the close button is moved to the
                        // left edge of its parent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && AppUtils.isRtlLayout()) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                            params.alignWithParent = true;
                            params.addRule(RelativeLayout.ALIGN_LEFT);
                            closeButton.setLayoutParams(params);
                        }
                        adLayout.setVisibility(View.VISIBLE);
                        adLayout.animate().alpha(1).setDuration(200).start();
                        Answers.getInstance().logCustom(new CustomEvent("DisconnectedAdShow"));
                    }
                } catch (Exception e) {
                }
            }
        }
        // The notification is refreshed from the current running state at the end of every state
        // change.
        NotificationHelper.showNotification(HomeActivity.this, VpnManager.getInstance().isVpnRunning());
    }

    /**
     * Shows the connected layout, flag, server name and a running timer; justConnected is true
     * only for a fresh connect, and gates the rating prompt and the connected ad.
     */
    @Override
    public void onConnected(boolean justConnected) {
        // Uses the current server's country code for the flag, so a current server must exist
        // whenever this runs.
        countryImage.setImageDrawable(DrawableUtil.getCountryFlag(HomeActivity.this, VpnManager.getInstance().getCurrentServer().countryCode));

        //update hold button
        connectButton.showConnected();

        connectedTextLayout.clearAnimation();
        noConnectTextLayout.clearAnimation();

        // hide disconnected status
        noConnectTextLayout.setAlpha(0);
        noConnectTextLayout.setVisibility(View.GONE);

        // show use time
        timerView.setText(AppUtils.formatDuration(0));
        connectedTextLayout.setVisibility(View.VISIBLE);
        connectedTextLayout.animate().alpha(1).setDuration(1000).start();
        countryImage.animate().alpha(1).setDuration(1200).start();

        // show server name
        serverNameText.setText(VpnManager.getInstance().getCurrentServer().displayName);

        // start time counter
        timerView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            // The count lives in this listener, and a new listener is installed on every connect,
            // so the displayed time restarts at zero for each connection. setBase() and start()
            // tick at once too, so the count is taken from the base: elapsed seconds.
            int count = 0;
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                count = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);
                chronometer.setText(AppUtils.formatDuration(count));
            }
        });


        // The base is taken after the listener is installed, so elapsed seconds count from this
        // connect.
        timerView.setBase(SystemClock.elapsedRealtime());
        timerView.setFormat(":%s");
        timerView.start();

        // At most one of the rating dialog and the connected ad is shown per connect.
        boolean showedFiveStar = false;
        // Until the rating is done, each fresh connect increments "connect_number" and every even
        // count shows the dialog, e.g. the 2nd, 4th and 6th connect.
        if (!AppPrefs.getBoolean2("fivestar", false) && justConnected) {
            AppPrefs.putInt2("connect_number",
                    AppPrefs.getInt2("connect_number", 0) + 1);
            if (AppPrefs.getInt2("connect_number", 0) % 2 == 0) {
                showFiveStarDialog();
                showedFiveStar = true;
            }
        }

        // connected ad
        if (AppPrefs.getBoolean2("connected_enable", true) && !AppPrefs.getBoolean2("is_vip", false) && justConnected && !showedFiveStar) {
            // Delayed 600 ms and then checked again, because the activity may have left the
            // foreground or no native ad may be loaded yet.
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BaseApplication.getInstance().isForeground() && AdManager.getInstance().isNativeAdReady()) {
                        try {
                            UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(BaseApplication.getInstance())
                                    .inflate(R.layout.splash_nativead_layout, null);
                            UnifiedNativeAd nativeAd = AdManager.getInstance().takeNativeAd();
                            if (nativeAd != null) {
                                NativeAdPopulator.populateNativeAdView(nativeAd, adView);
                                adLayout.removeAllViews();
                                adLayout.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                final TextView skip = adView.findViewById(R.id.skip_ad);
                                skip.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        adLayout.setVisibility(View.GONE);
                                    }
                                });
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && AppUtils.isRtlLayout()) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skip.getLayoutParams();
                                    params.alignWithParent = true;
                                    params.addRule(RelativeLayout.ALIGN_LEFT);
                                    skip.setLayoutParams(params);
                                }
                                adLayout.setVisibility(View.VISIBLE);
                                adLayout.animate().alpha(1).setDuration(200).start();
                                Answers.getInstance().logCustom(new CustomEvent("ConnectedAdShow"));

                                // With the timer flag on, the skip button stays disabled while
                                // countdownSkipButton counts down.
                                if (AppPrefs.getBoolean2("connected_ad_show_timer", false)) {
                                    skip.setEnabled(false);
                                    skip.post(countdownSkipButton(skip));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }, 600);
        }
        // Preloads the backup native ad now, so it is ready for onConnectionPending when this
        // connection ends.
        if (AppPrefs.getBoolean2("disconnected_enable", true)
                && !AppPrefs.getBoolean2("is_vip", false)) {
            AdManager.getInstance().loadBackupNativeAd();
        }

        NotificationHelper.showNotification(HomeActivity.this, VpnManager.getInstance().isVpnRunning());
    }

    /**
     * Counts down on the button text once a second from 3: it shows 3, 2, 1, and on the fourth run
     * (time 0) it restores the plain label and enables the button, about three seconds after the
     * first post.
     */
    private Runnable countdownSkipButton(final TextView skipAd) {
        return new Runnable() {
            int time = 3;

            @SuppressLint("StringFormatMatches")
            @Override
            public void run() {
                // The runnable reposts itself while time is positive; time is decremented after
                // each run, so it is checked before the next.
                if (time > 0) {
                    skipAd.setText(String.format(BaseApplication.getInstance().getString(R.string.skip_ad_format), time));
                    skipAd.postDelayed(this, 1000);
                } else {
                    skipAd.removeCallbacks(this);
                    skipAd.setText(BaseApplication.getInstance().getString(R.string.skip_ad));
                    skipAd.setEnabled(true);
                }
                time--;
            }
        };
    }

    /**
     * Activity.isDestroyed exists only from API 17; older versions fall back to the flag set in
     * onDestroy.
     */
    @Override
    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        } else {
            return destroyed;
        }
    }

    @Override
    public void onConnectStarted() {
        //set connect button
        connectButton.startProgress();
    }

    @Override
    public void onConnectFailed() {
        //set connect button
        connectButton.showDisconnected();
    }

    /**
     * Requests a connect on the next collapse and collapses the sheet; if the sheet is already
     * collapsed, setState is skipped and no collapse is reported.
     */
    @Override
    public void onServerChanged() {
        serverListRequested = true;
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        refreshVpnConfig();
    }

    /**
     * A result for request code 1001 starts the VPN service only when the user accepted; any other
     * request code is passed to the superclass.
     */
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        if (request == 1001) {
            if (response == RESULT_OK) {
                VpnManager.getInstance().startVpnService(this);
            }
        } else {
            super.onActivityResult(request, response, data);
        }
    }

    /**
     * Dispatches by view id for the views registered in initViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_indicate:
                drawerLayout.openDrawer(GravityCompat.START);
                break;

            case R.id.connect:
                // Taps are ignored while a connect is in progress, so a second start cannot be
                // issued.
                if (VpnManager.getInstance().isConnecting())
                    break;
                // A running VPN asks for confirmation through the disconnect dialog instead of
                // disconnecting at once.
                if (VpnManager.getInstance().isVpnRunning()) {
                    getDisconnectDialog().show();
                } else {
                    // not connected
                    if (VpnManager.getInstance().getCurrentServer() != null) {
                        if (!AppPrefs.getBoolean2("available_in_china", true)
                                && AppUtils.isChineseLocale()) {
                            if (chinaWarningDialog == null)
                                chinaWarningDialog = new AvailableChinaDialog(this);
                            if (!chinaWarningDialog.isShowing())
                                chinaWarningDialog.show();
                        } else {
                            VpnManager.getInstance().startVpn(HomeActivity.this);
                        }
                    } else {
                        // With no server loaded yet the user is told, and the server list is
                        // opened so one can be picked.
                        Toast.makeText(this, getString(R.string.config_init), Toast.LENGTH_SHORT).show();
                        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
                break;
            case R.id.home_vip:
                startActivity(new Intent(this, VipActivity2.class));
                break;
            default:
                break;
        }
    }

    /**
     * The content view must be set before initViews looks views up, and the listener must be
     * registered before initConnection, which can call onConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Registered here and unregistered in onDestroy, so relive events are only delivered while
        // this activity exists.
        EventBus.getDefault().register(this);
        VpnManager.getInstance().setListener(this);

        initViews();
        initConnection();


        // Unlike the other placement checks, this one defaults to false, so the native ad for
        // connect is only preloaded when "connected_enable" is stored as true.
        if (AppPrefs.getBoolean2("connected_enable", false)
                && !AppPrefs.getBoolean2("is_vip", false)) {
            AdManager.getInstance().loadNativeAd();
        }
        // free trail
        if (!AppPrefs.getBoolean2("is_vip", false)
                && !BaseApplication.getInstance().freeTrialShown
                && System.currentTimeMillis() - AppPrefs.getLong2("free_trial_activity_show_time", 0L) > 86400000L) {
            // The free trial screen opens for non-VIP users at most once per process and no sooner
            // than 86400000 ms (24 hours) after it was last shown.
            Intent intent = new Intent(this, FreeTrailActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back never finishes this activity: the task is moved to the background, and while the ad
     * overlay is visible the key is consumed with no action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adLayout != null && adLayout.getVisibility() == View.VISIBLE) {
            } else
                moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The banner only exists under the same two conditions used when building it, and is
        // paused only if it was created.
        if (AppPrefs.getBoolean2("home_enable", true) && !AppPrefs.getBoolean2("is_vip", false)) {
            if (adView != null)
                adView.pause();
        }
    }

    /**
     * Covers the screen with the relive layout and a 3 second logo fade, starts loading a native
     * ad, and hides the overlay after the splash wait time if no ad has arrived by then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReliveAdShow(ReliveAdShowEvent event) {
        // Reset before loading so a flag left over from an earlier relive cannot keep this overlay
        // open.
        reliveAdShown = false;
        adLayout.removeAllViews();
        // add logo animation
        RelativeLayout reliveLayout = (RelativeLayout) LayoutInflater.from(BaseApplication.getInstance())
                .inflate(R.layout.reback_ad_layout, null);
        adLayout.addView(reliveLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        adLayout.setVisibility(View.VISIBLE);
        adLayout.animate().alpha(1f).setDuration(400).start();
        RelativeLayout logoLayout = reliveLayout.findViewById(R.id.logo_layout);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(3000);
        logoLayout.startAnimation(anim);

        loadReliveAd();

        // If the ad loads later than this timeout, reliveAdShown is already false when the check
        // runs and the overlay is hidden.
        connectButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!reliveAdShown)
                    adLayout.setVisibility(View.GONE);
            }
        }, AppPrefs.getSplashAdWaitTime());
    }

    /**
     * Fills the relive layout's inner ad container when the native ad arrives; a failed load or a
     * missing container hides the whole overlay.
     */
    private void loadReliveAd() {
        Answers.getInstance().logCustom(new CustomEvent("RequestReliveAd"));
        AdManager.getInstance().loadNativeAdWith(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                // The container is looked up inside adLayout at load time; if the overlay was
                // replaced meanwhile the lookup returns null and the overlay is hidden instead.
                RelativeLayout layout = adLayout.findViewById(R.id.ad_layout);
                if (layout == null)
                    adLayout.setVisibility(View.GONE);
                else {
                    if (nativeAd == null) {
                        adLayout.setVisibility(View.GONE);
                    } else {
                        // Set before the ad is added so the timeout in onReliveAdShow keeps the
                        // overlay visible.
                        reliveAdShown = true;
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(HomeActivity.this)
                                .inflate(R.layout.splash_nativead_layout, null);
                        NativeAdPopulator.populateNativeAdView(nativeAd, adView);
                        layout.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        layout.setVisibility(View.VISIBLE);
                        layout.animate().alpha(1.0f).setDuration(400).start();
                        final TextView skip = adView.findViewById(R.id.skip_ad);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adLayout.setVisibility(View.GONE);
                            }
                        });
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && AppUtils.isRtlLayout()) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skip.getLayoutParams();
                            params.alignWithParent = true;
                            params.addRule(RelativeLayout.ALIGN_LEFT);
                            skip.setLayoutParams(params);
                        }
                        Answers.getInstance().logCustom(new CustomEvent("ReliveNativeAdShow2"));

                        // The skip countdown is controlled by its own flag for this placement.
                        if (AppPrefs.getBoolean2("relive_native_ad_show_timer", false)) {
                            skip.setEnabled(false);
                            skip.post(countdownSkipButton(skip));
                        }
                    }
                }
            }
        }, new AdListener() {
            // A failed load hides the overlay without waiting for the timeout.
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adLayout.setVisibility(View.GONE);
            }
        }, AppPrefs.getReliveNativeId2());
    }


    /**
     * The banner is resumed only when ads apply and it was created; otherwise its container is
     * emptied, so a banner added earlier disappears, for example after the user became VIP.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppPrefs.getBoolean2("home_enable", true) && !AppPrefs.getBoolean2("is_vip", false) && adView != null) {
            adView.resume();
        } else {
            RelativeLayout layout = findViewById(R.id.adView);
            layout.removeAllViews();
        }
    }

    /**
     * Runs on every return to the screen; a stored package name that differs from this app's
     * package shows the update dialog, and only otherwise is an unread server message with a valid
     * version shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(AppPrefs.getString2("current_package", ""))
                && !getPackageName().equals(AppPrefs.getString2("current_package", ""))) {
            if (packageMismatchDialog == null)
                packageMismatchDialog = new UpdateDialog(HomeActivity.this);
            if (!packageMismatchDialog.isShowing())
                packageMismatchDialog.show();
        } else if (!AppPrefs.getHasShowMessage() && !TextUtils.isEmpty(AppPrefs.getMessageBody())
                && AppPrefs.getMessageVersion() != -1) {
            if (serverPromptDialog == null)
                serverPromptDialog = new RegionNoticeDialog(this);
            if (!serverPromptDialog.isShowing())
                serverPromptDialog.show();
        }
    }
}
