/*
 * Runs the launch screen that either asks for privacy-policy consent or shows a splash with an
 * optional native ad before moving on to HomeActivity. onCreate makes the window fullscreen and
 * hands off to setupPolicyFlow, which picks a path from the stored consent flag. Without consent,
 * the screen waits for a tap on the accept area. With consent, the logo fades in and either a
 * fixed timer runs or an ad is requested alongside a fallback timer. The timers, ad load, ad
 * failure and skip button all lead to openHomeActivity, and the shared adShown flag keeps the
 * fallback timer from leaving while an ad is on screen.
 */
package com.proxy.shadowsocks.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.utils.AdManager;
import com.proxy.shadowsocks.utils.AppUtils;
import com.proxy.shadowsocks.utils.FontUtil;
import com.proxy.shadowsocks.utils.NativeAdPopulator;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class GuidePolicyActivity extends BaseActivity {

    /**
     * Container for the native ad view; looked up again in the load callback before it is used.
     */
    private RelativeLayout adLayout;
    /**
     * Set to true only after an ad view is attached; from then on the fallback timer does nothing,
     * so the user leaves through the skip button.
     */
    private boolean adShown;

    /**
     * Builds a self-reposting runnable whose countdown lives in the runnable itself. Starting at
     * 3, runs at 0s, 1s and 2s show 3, 2 and 1 and repost after one second. The run at 3s sees 0,
     * so it shows the plain label and enables the button without reposting. The counter then ends
     * at -1 and is never read again.
     */
    private Runnable createSkipCountdown(final TextView skipButton) {
        return new Runnable() {
            int countdown = 3;  // 设置跳过广告的时间

            @SuppressLint("StringFormatMatches")
            @Override
            public void run() {
                if (countdown > 0) {
                    skipButton.setText(String.format(BaseApplication.getInstance().getString(R.string.skip_ad_format), countdown));
                    skipButton.postDelayed(this, 1000);
                } else {
                    skipButton.removeCallbacks(this);
                    skipButton.setText(BaseApplication.getInstance().getString(R.string.skip_ad));
                    skipButton.setEnabled(true);
                }
                countdown--;
            }
        };
    }

    private void setupPolicyFlow() {
        // Defaults to false, so the first launch takes the consent branch.
        boolean privacyPolicyAccepted = AppPrefs.getBoolean2("privacy_policy", false);
        if (privacyPolicyAccepted) {
            findViewById(R.id.accept_layout).setVisibility(View.GONE);
            findViewById(R.id.policy_text).setVisibility(View.GONE);
            final RelativeLayout logoLayout = findViewById(R.id.logo_layout);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
            alphaAnimation.setDuration(3000L);
            logoLayout.startAnimation(alphaAnimation);

            adLayout = findViewById(R.id.ad_layout);
            // An ad is requested only when splash ads are enabled (default true) and the user is
            // not marked VIP.
            if (AppPrefs.getBoolean2("splash_enable", true) && !AppPrefs.getBoolean2("is_vip", false)) {
                loadSplashAd();
                // Fallback for an ad that arrives late or never; it fires after the configured
                // wait and goes home only if no ad was displayed.
                logoLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!adShown) {
                            openHomeActivity();
                        }
                    }
                }, AppPrefs.getSplashAdWaitTime());  // 广告未显示时，等待该时间后进入首页
            } else {
                // Without an ad, the splash stays for 3 seconds, which matches the logo fade.
                logoLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openHomeActivity();
                    }
                }, 3000L);  // 设置splash开屏欢迎界面时间
            }
        } else {
            // On this path no timer is posted, so the screen stays until the user taps accept.
            findViewById(R.id.accept_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHomeActivity();
                    // Stored after startActivity and finish, which only schedule work, so the flag
                    // is still written in this same click.
                    AppPrefs.putBoolean2("privacy_policy", true);
                }
            });
            findViewById(R.id.policy_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GuidePolicyActivity.this, PrivacyPolicyActivity.class);
                    startActivity(intent);  // 打开隐私政策页面
                }
            });
        }
        FontUtil.applyAntonFont(findViewById(R.id.app_name_text));
    }

    private void openHomeActivity() {
        // The timer, the ad and its failure may each get here; only the first opens home.
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void loadSplashAd() {
        Answers.getInstance().logCustom(new CustomEvent("RequestSplashAd"));
        AdManager.getInstance().loadNativeAdWith(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                // Looked up again because this callback can arrive after other flows have run.
                adLayout = findViewById(R.id.ad_layout);
                if (adLayout == null) {
                    openHomeActivity();
                } else if (nativeAd == null) {
                    openHomeActivity();
                } else if (!isFinishing()) {
                    adShown = true;
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(GuidePolicyActivity.this).inflate(R.layout.splash_nativead_layout, null);
                    // Populate the UnifiedNativeAdView with the ad assets.
                    NativeAdPopulator.populateNativeAdView(nativeAd, adView);
                    adLayout.removeAllViews();
                    adLayout.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    adLayout.setVisibility(View.VISIBLE);
                    adLayout.animate().alpha(1.0f).setDuration(400).start();
                    final TextView skipButton = adView.findViewById(R.id.skip_ad);  // 获取跳过广告的按钮
                    skipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openHomeActivity();
                        }
                    });
                    // In right-to-left layouts the skip button is moved to the left edge; the API
                    // check guards RTL support that older versions lack.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && AppUtils.isRtlLayout()) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
                        params.alignWithParent = true;
                        params.addRule(RelativeLayout.ALIGN_LEFT);
                        skipButton.setLayoutParams(params);
                    }
                    Answers.getInstance().logCustom(new CustomEvent("SplashAdShow"));
                    // 开启倒计时时，先禁用跳过广告的按钮，并启动倒计时
                    if (AppPrefs.getBoolean2("relive_native_ad_show_timer", false)) {
                        skipButton.setEnabled(false);
                        skipButton.post(createSkipCountdown(skipButton));
                    }
                }
            }
        }, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                openHomeActivity();
            }
        }, AppPrefs.getSplashId());
    }

    /**
     * Back is ignored, so the screen can only be left through accept, skip, or the timers.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide_policy);
        setupPolicyFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
