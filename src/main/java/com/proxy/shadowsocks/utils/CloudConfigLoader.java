/*
 * Downloads remote app settings on a background thread and copies them into AppPrefs, where the ad
 * and lifecycle code read them. The request is a form POST carrying the value from DR_JNIUtil.c
 * and the language code. A non-2xx response or an IOException triggers one retry against a second
 * endpoint, after which the failure is logged as an Answers custom event. A successful body is
 * parsed as JSON, and any missing field falls back to a default. The message version decides
 * whether the notification message is marked as unseen.
 */
package com.proxy.shadowsocks.utils;

import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseApplication;

import java.io.IOException;

import org.json.JSONObject;

public class CloudConfigLoader {

    /**
     * Returns at once; the work runs on a new thread and nothing is reported back to the caller.
     */
    public void fetchCloudConfig() {
        new Thread() {

            // Belongs to this one fetch; one retry allowed, so at most two requests are made.
            private int retryCount;

            @Override
            public void run() {
                super.run();
                requestConfig("https://cloud-primary.example/getCloudConfig");
            }

            private void requestConfig(String url) {
                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("pkn", DR_JNIUtil.c(BaseApplication.getInstance()))
                        .add("hl", AppUtils.getLanguageCode())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    // Only 2xx codes count as success; a 404 or 500 takes the retry branch.
                    if (response.isSuccessful()) {
                        Answers.getInstance().logCustom(new CustomEvent("requestCloudConfig")
                                .putCustomAttribute("state", "success")
                        );
                        // Reading the body as a string consumes it and closes the response.
                        String json = response.body().string();
                        applyConfig(json);
                    } else if (retryCount < 1) {
                        // Closed before retrying because the failed body is never read.
                        response.close();
                        retryCount++;
                        requestConfig("https://cloud-fallback.example/getCloudConfig");
                    } else {
                        response.close();
                        Answers.getInstance().logCustom(new CustomEvent("requestCloudConfig")
                                .putCustomAttribute("state", "fail")
                        );
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (retryCount < 1) {
                        retryCount++;
                        requestConfig("https://cloud-fallback.example/getCloudConfig");
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("requestCloudConfig")
                                .putCustomAttribute("state", "fail")
                        );
                    }
                }
            }

        }.start();
    }

    /**
     * A null or empty string does nothing. Malformed JSON throws in the constructor before any
     * write, so all preferences keep their old values.
     */
    private void applyConfig(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                AppPrefs.putBoolean2("available_in_china", jsonObject.optBoolean("availableChina", true));
                AppPrefs.putBoolean2("connected_ad_show_timer", jsonObject.optBoolean("connectedAdShowTimer", false));
                AppPrefs.putBoolean2("relive_native_ad_show_timer", jsonObject.optBoolean("reliveAdShowTimer", false));
                AppPrefs.putInt2("server_refresh_interval", jsonObject.optInt("serverRefreshTime", 1));
                AppPrefs.putInt2("server_list_ad_time", jsonObject.optInt("serverListAdTime", 10));
                AppPrefs.putString2("current_package", jsonObject.optString("currentPackage", ""));
                AppPrefs.putString2("update_message", jsonObject.optString("updateMessage", ""));

                AppPrefs.setAdmobId(jsonObject.optString("admobId", "=-0000000000000000~0000000000"));
                AppPrefs.setServerListId(jsonObject.optString("serverListId2", "=-0000000000000000~0000000000"));
                AppPrefs.setSplashId(jsonObject.optString("splashId", "=-0000000000000000~0000000000"));
                AppPrefs.setConnectedId(jsonObject.optString("connectedId2", "=-0000000000000000~0000000000"));
                AppPrefs.setDisconnectedId(jsonObject.optString("disConnectedId2", "=-0000000000000000~0000000000"));
                AppPrefs.setReliveNativeId2(jsonObject.optString("reliveNativeId2", "=-0000000000000000~0000000000"));
                AppPrefs.setHomeAdId(jsonObject.optString("homeId", "=-0000000000000000~0000000000"));

                // Both values are milliseconds. The server-list ad delay, 60000 by default, is
                // what loadInterstitial compares against the time since install.
                AppPrefs.setSplashAdWaitTime(jsonObject.optInt("splashAdWaitTime", 6000));
                AppPrefs.setServerlistAdDelayTime(jsonObject.optInt("serverAdDelay", 60000));
                // Writes server_list_ad_time a second time from a different key, so this value
                // replaces the one stored above. loadInterstitial treats it as seconds.
                AppPrefs.putInt2("server_list_ad_time", jsonObject.optInt("serverListAdTime2019614", 10));

                AppPrefs.putBoolean2("splash_enable", jsonObject.optBoolean("splashAdEnable", true));
                AppPrefs.putBoolean2("connected_enable", jsonObject.optBoolean("connectedAdEnable2", true));
                // Defaults to false, so without this key AdManager.init never starts an
                // interstitial load.
                AppPrefs.putBoolean2("server_list_enable", jsonObject.optBoolean("serverListAdEnable2", false));
                AppPrefs.putBoolean2("disconnected_enable", jsonObject.optBoolean("disConnectedAdEnable2", false));
                AppPrefs.putBoolean2("relive_native_enable2", jsonObject.optBoolean("reliveNativeAdEnable2", true));
                AppPrefs.putBoolean2("home_enable", jsonObject.optBoolean("homeAdEnable", true));

                // Version -1 means no message is stored yet: the first fetch stores it already
                // marked as shown. Later, any different version clears the flag and stores the new
                // body. For example, stored 3 and received 4 gives version 4 and flag false;
                // receiving 3 again changes nothing.
                if (AppPrefs.getMessageVersion() == -1) {
                    AppPrefs.setMessageVersion(jsonObject.optInt("messageVersion", -1));
                    AppPrefs.setMessageBody(jsonObject.optString("notificationMessage", ""));
                    AppPrefs.setHasShowMessage(true);
                } else if (AppPrefs.getMessageVersion() != jsonObject.optInt("messageVersion", -1)) {
                    AppPrefs.setHasShowMessage(false);
                    AppPrefs.setMessageVersion(jsonObject.optInt("messageVersion", -1));
                    AppPrefs.setMessageBody(jsonObject.optString("notificationMessage", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
