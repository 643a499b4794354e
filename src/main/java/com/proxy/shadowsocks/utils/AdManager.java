/*
 * Keeps one process-wide holder for Google Mobile Ads objects: an interstitial, a main native slot
 * filled from the connected ad unit, and a backup native slot filled from the disconnected ad
 * unit. Each has its own loading flag, which SDK callbacks clear on success or failure. Creating
 * the singleton initializes the SDK and may start the first interstitial load. Callers poll the
 * readiness methods and then show or take an ad. Showing an interstitial or finding it not ready
 * requests another one, and taking a main native ad starts loading its replacement at once.
 */
package com.proxy.shadowsocks.utils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseApplication;

public class AdManager {

    /**
     * Replaced by a new instance on every load that passes the checks in loadInterstitial.
     */
    private InterstitialAd interstitialAd;

    /**
     * Set by the load callback and cleared by takeNativeAd; while it is non-null, loadNativeAd
     * does nothing.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Same lifecycle as nativeAd, but only takeBackupNativeAd clears it and nothing reloads it
     * automatically.
     */
    private UnifiedNativeAd backupNativeAd;

    /**
     * Set before a request is sent and cleared in the listener when it finishes, so overlapping
     * requests are skipped.
     */
    private boolean interstitialLoading;
    private boolean nativeLoading;
    private boolean backupNativeLoading;

    private static AdManager instance;

    /**
     * Lazily created; the first call runs init, which starts the SDK.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private AdManager() {
        init();
    }

    private void init() {
        // The app id is read from preferences, which CloudConfigLoader overwrites with the server
        // value.
        MobileAds.initialize(BaseApplication.getInstance(), AppPrefs.getAdmobId());
        if (!AppPrefs.getBoolean2("is_vip", false) && AppPrefs.getBoolean2("server_list_enable", false)) {
            loadInterstitial();
        }
    }

    /**
     * All three checks must pass: no load running, at least the configured delay since
     * install_time, and at least server_list_ad_time seconds since the last recorded show. With
     * the default of 10, a show 4 seconds ago gives 4000 < 10000, so no load is started.
     */
    private synchronized void loadInterstitial() {
        if (interstitialLoading) {
            return;
        }
        if (System.currentTimeMillis() - AppPrefs.getLong2("install_time", 0L) < AppPrefs.getServerlistAdDelayTime()) {
            return;
        }
        if (System.currentTimeMillis() - AppPrefs.getLong2("server_list_ad_show_time", 0L) < AppPrefs.getInt2("server_list_ad_time", 10) * 1000) {
            return;
        }
        interstitialLoading = true;
        interstitialAd = new InterstitialAd(BaseApplication.getInstance());
        interstitialAd.setAdUnitId(AppPrefs.getServerListId());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialLoading = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                interstitialLoading = false;
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A native load for a caller-chosen ad unit; results go only to the caller's callback and
     * listener, and nothing is stored here. Video starts muted.
     */
    public void loadNativeAdWith(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener callback, AdListener adListener, String admobId) {
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(BaseApplication.getInstance(), admobId);
        adLoaderBuilder.forUnifiedNativeAd(callback);
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        adLoaderBuilder.withNativeAdOptions(adOptions);
        adLoaderBuilder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad only if it is loaded, then always asks for the next one, which the gating in
     * loadInterstitial may still refuse.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        loadInterstitial();
    }

    public boolean isInterstitialReady() {
        boolean ready = (interstitialAd != null && interstitialAd.isLoaded());
        if (!ready) {
            loadInterstitial();
        }
        return ready;
    }

    /**
     * Returns early while a load is running or an untaken ad is held, so at most one main native
     * ad is cached; a failure empties the slot so a later call can retry.
     */
    public synchronized void loadNativeAd() {
        if (nativeLoading || nativeAd != null) {
            return;
        }
        nativeLoading = true;
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(BaseApplication.getInstance(), AppPrefs.getConnectedId());
        adLoaderBuilder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                nativeLoading = false;
                nativeAd = ad;
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        adLoaderBuilder.withNativeAdOptions(adOptions);
        adLoaderBuilder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                nativeLoading = false;
                nativeAd = null;
            }
        }).build().loadAd(new AdRequest.Builder().build());

    }

    public boolean isNativeAdReady() {
        return nativeAd != null && !nativeLoading;
    }

    /**
     * The slot is cleared before reloading so the non-null guard in loadNativeAd lets the reload
     * through. Returns null if nothing was loaded.
     */
    public UnifiedNativeAd takeNativeAd() {
        UnifiedNativeAd ad = nativeAd;
        nativeAd = null;
        loadNativeAd();
        return ad;
    }

    public synchronized void loadBackupNativeAd() {
        if (backupNativeLoading || backupNativeAd != null) {
            return;
        }
        backupNativeLoading = true;
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(BaseApplication.getInstance(), AppPrefs.getDisconnectedId());
        adLoaderBuilder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                backupNativeLoading = false;
                backupNativeAd = ad;
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        adLoaderBuilder.withNativeAdOptions(adOptions);
        adLoaderBuilder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                backupNativeLoading = false;
                backupNativeAd = null;
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    public boolean isBackupNativeAdReady() {
        return backupNativeAd != null && !backupNativeLoading;
    }

    /**
     * Unlike takeNativeAd this starts no reload; the caller has to call loadBackupNativeAd again.
     */
    public UnifiedNativeAd takeBackupNativeAd() {
        UnifiedNativeAd ad = backupNativeAd;
        backupNativeAd = null;
        return ad;
    }
}
