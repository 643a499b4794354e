/*
 * Lists the launcher apps so the user can choose which ones use the VPN, with a switch that turns
 * per-app mode on or off. initViews loads the apps on an io thread into AppSelectionManager's
 * shared installedApps list, then on the main thread attaches an adapter that reads and writes
 * that shared manager. The switch toggles VpnState.control and shows the "app_using_key"
 * preference. onCreate saves the selection and VpnState.enabled after initViews. On back or home,
 * if the VPN is running and either has changed, ApplyChangedDialog is shown and its callbacks
 * close the screen.
 */
package com.proxy.shadowsocks.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.core.AppInfo;
import com.proxy.shadowsocks.core.AppSelectionManager;
import com.proxy.shadowsocks.core.VpnState;
import com.proxy.shadowsocks.utils.AppUtils;
import com.proxy.shadowsocks.utils.VpnManager;
import com.proxy.shadowsocks.view.ApplyChangedDialog;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUsingVpnActivity extends BaseActivity implements ApplyChangedDialog.ApplyChangedListener {
    private View loadingView;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private ImageView switchIcon;

    /**
     * Copy of the selected apps made in onCreate, compared with the live selection on exit to see
     * whether anything changed.
     */
    private List<AppInfo> initialSelection;
    /**
     * Value of VpnState.enabled when the screen opened, compared on exit to see whether the switch
     * was flipped.
     */
    private boolean initialState;
    private TextView stateText;

    private ApplyChangedDialog applyDialog;
    /**
     * Kept so onDestroy can dispose the app loading if the screen closes before it completes.
     */
    private Disposable loadDisposable;

    /**
     * init views
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingView = findViewById(R.id.loading);
        recyclerView = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The emitter never calls onNext, so onComplete alone signals the end. The data lives in
        // AppSelectionManager.installedApps, and the adapter is built on the io thread after that
        // list is filled.
        Observable.create(new ObservableOnSubscribe<List<AppInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AppInfo>> observableEmitter) throws Exception {
                loadInstalledApps();
                adapter = new AppListAdapter();
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<AppInfo>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        loadDisposable = disposable;
                    }

                    @Override
                    public void onNext(List<AppInfo> appInfos) {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {
                        // Runs on the main thread once loading ends. The list starts transparent
                        // and fades in over 1 ms while the loading view fades out; the loading
                        // view becomes GONE when its fade ends.
                        recyclerView.setAdapter(adapter);
                        recyclerView.setAlpha(0);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.animate().alpha(1).setDuration(1);
                        loadingView.animate().alpha(0).setDuration(1).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                loadingView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                    }
                });

        switchIcon = findViewById(R.id.iv_switch);
        // The switch shows the stored preference rather than VpnState.enabled, and each toggle
        // reads it again.
        switchIcon.setSelected(AppPrefs.getBoolean2("app_using_key", false));
        switchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Turning per-app mode on needs at least one selected app; otherwise a toast is
                // shown and nothing changes. Turning it off is always allowed.
                if (!VpnState.enabled) {
                    if (AppSelectionManager.getInstance(AppUsingVpnActivity.this).selectedApps.size() != 0) {

                        VpnState.control.setEnabled(!VpnState.enabled);
                        switchIcon.setSelected(AppPrefs.getBoolean2("app_using_key", false));
                        updateSwitchState();
                    } else {
                        Toast.makeText(AppUsingVpnActivity.this, getString(R.string.using_vpn_toast), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    VpnState.control.setEnabled(!VpnState.enabled);
                    switchIcon.setSelected(AppPrefs.getBoolean2("app_using_key", false));
                    updateSwitchState();
                }
            }
        });

        stateText = findViewById(R.id.tv_switch_state);
        updateSwitchState();

    }

    /**
     * The label follows the same "app_using_key" preference as the switch icon, defaulting to off
     * when the key is missing.
     */
    private void updateSwitchState() {
        if (AppPrefs.getBoolean2("app_using_key", false)) {
            stateText.setText(getString(R.string.On));
        } else {
            stateText.setText(getString(R.string.off));
        }
    }

    /**
     * The dialog is created on first use and reused. This activity is its listener, so onPositive
     * and onNegative receive the choice.
     */
    private ApplyChangedDialog getApplyDialog() {
        if (applyDialog == null) {
            applyDialog = new ApplyChangedDialog(this);
            applyDialog.setListener(this);
        }
        return applyDialog;
    }

    /**
     * The adapter has no list of its own: count, rows and section titles all come from
     * AppSelectionManager.installedApps when each call is made.
     */
    class AppListAdapter extends RecyclerView.Adapter implements
            SectionTitleProvider {

        @Override
        public int getItemCount() {
            return AppSelectionManager.getInstance(AppUsingVpnActivity.this).installedApps.size();
        }

        public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_info, parent, false));
        }

        public void bind(AppViewHolder holder, int position) {
            holder.bind(AppSelectionManager.getInstance(AppUsingVpnActivity.this).installedApps.get(position));
        }

        @Override
        public String getSectionTitle(int i) {
            // Gives the fast scroller the label of the app at position i.
            return AppSelectionManager.getInstance(AppUsingVpnActivity.this).installedApps.get(i).getLabel();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((AppViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAppViewHolder(parent, viewType);
        }
    }

    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView labelView;
        private ImageView selectionIcon;
        private AppInfo appInfo;
        /**
         * Selection state cached at bind time and flipped on each tap.
         */
        private Boolean selected = false;

        AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.itemicon);
            selectionIcon = itemView.findViewById(R.id.iv_choose_state);
            labelView = itemView.findViewById(R.id.tv_app_label);
            itemView.setOnClickListener(this);
        }

        void bind(AppInfo info) {
            appInfo = info;
            // Selection is looked up by package name on every bind, so a recycled holder shows the
            // current state rather than that of its last row.
            selected = AppSelectionManager.getInstance(AppUsingVpnActivity.this).isSelected(info.getPackageName());
            iconView.setImageDrawable(info.getIcon());
            labelView.setText(info.getLabel());
            if (selected) {
                selectionIcon.setImageResource(R.drawable.selection_on);
            } else {
                selectionIcon.setImageResource(R.drawable.selection_off);
            }
        }

        @Override
        public void onClick(View v) {
            // Deselecting the last selected app also switches per-app mode off and refreshes the
            // switch. This keeps to the rule in the switch handler that the mode cannot be on with
            // an empty selection.
            if (selected) {
                AppSelectionManager.getInstance(AppUsingVpnActivity.this).deselectApp(appInfo.getPackageName());
                selectionIcon.setImageResource(R.drawable.selection_off);

                if (AppSelectionManager.getInstance(AppUsingVpnActivity.this).selectedApps.size() <= 0) {
                    VpnState.control.setEnabled(false);
                    switchIcon.setSelected(AppPrefs.getBoolean2("app_using_key", false));
                    updateSwitchState();
                }

            } else {
                AppSelectionManager.getInstance(AppUsingVpnActivity.this).selectApp(appInfo.getPackageName());
                selectionIcon.setImageResource(R.drawable.selection_on);
            }

            // Flipped after the manager is updated, so the next tap does the reverse.
            selected = !selected;
        }
    }

    @Override
    public void onPositive() {
        finish();
    }

    @Override
    public void onNegative() {
        // The screen closes first, then applyServer(null) is called on VpnManager.
        finish();
        VpnManager.getInstance().applyServer(null);
    }

    @Override
    public void onBackPressed() {

        //when vpn is running and select state is changed
        if (VpnManager.getInstance().isVpnRunning()
                && ((!AppUtils.listsEqual(AppSelectionManager.getInstance(this).selectedApps, initialSelection) && VpnState.enabled) ||
                (initialState != VpnState.enabled))) {
            getApplyDialog().show();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_apps);
        initViews();
        // The copy is made after initViews. Loading only rewrites installedApps, not selectedApps,
        // so the copy is not affected by the background load. A null selectedApps gives an empty
        // copy.
        initialSelection = new ArrayList<AppInfo>();
        if (AppSelectionManager.getInstance(this).selectedApps != null) {
            initialSelection.addAll(AppSelectionManager.getInstance(this).selectedApps);
        }
        initialState = VpnState.enabled;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops onComplete from touching views after the activity is destroyed.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    /**
     * Runs on the io thread from initViews. It queries MAIN/LAUNCHER activities and sorts them by
     * display name. It then clears and refills the shared installedApps list, skipping this app's
     * own package. Each ResolveInfo adds an entry, so an app with two launcher activities appears
     * twice. If installedApps is null, nothing is loaded.
     */
    public void loadInstalledApps() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        if (AppSelectionManager.getInstance(this).installedApps != null) {
            AppSelectionManager.getInstance(this).installedApps.clear();

            for (ResolveInfo info : apps) {
                String packageName = info.activityInfo.packageName;
                String appName = info.loadLabel(packageManager).toString();
                Drawable icon = info.loadIcon(packageManager);
                AppInfo appInfo = new AppInfo();
                appInfo.setLabel(appName);
                appInfo.setPackageName(packageName);
                appInfo.setIcon(icon);

                //filter out proxy itself
                if (!appInfo.getPackageName().equals(getPackageName())) {
                    AppSelectionManager.getInstance(this).installedApps.add(appInfo);
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // Same test as onBackPressed. When the dialog is shown it returns true so the event is
            // consumed; otherwise it finishes and passes the item to the superclass.
            case android.R.id.home:
                //when vpn is running and select state is changed
                if (VpnManager.getInstance().isVpnRunning()
                        && ((!AppUtils.listsEqual(AppSelectionManager.getInstance(this).selectedApps, initialSelection) && VpnState.enabled) ||
                        (initialState != VpnState.enabled))) {
                    getApplyDialog().show();
                    ret = true;
                } else {
                    finish();
                    ret = super.onOptionsItemSelected(item);
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
