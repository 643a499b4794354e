/*
 * Fetches the proxy server list on a background thread and caches the raw JSON in AppPrefs with a
 * timestamp. It hands the JSON to AppUtils.parseServerList and reports the outcome on the EventBus
 * as the Integer 1 for success or 2 after the final failure. The primary URL is Base64-decoded
 * from DR_JNIUtil.b, and a failed response or IOException retries once against a second endpoint.
 * The volatile loading flag covers the whole fetch, so calls made meanwhile are dropped, not
 * queued.
 */
package com.proxy.shadowsocks.utils;

import android.text.TextUtils;
import android.util.Base64;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseApplication;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

public class ServerListLoader {

    public volatile boolean loading = false;

    private static ServerListLoader instance;

    public static ServerListLoader getInstance() {
        if (instance == null) {
            instance = new ServerListLoader();
        }
        return instance;
    }

    private ServerListLoader() {

    }

    public synchronized void loadServerList(boolean useCache) {

        if (loading) {
            return;
        }

        // Set under the lock before the thread starts, so a second caller is turned away until the
        // thread clears it.
        loading = true;

        // A cached list younger than one hour is reused
        if (useCache) {
            if (System.currentTimeMillis() - AppPrefs.getLong2("server_refresh_time", 0L) <= 1000 * 60 * 60) {
                // Both conditions are needed: a recent timestamp with an empty stored list still
                // goes to the network.
                if (!TextUtils.isEmpty(AppPrefs.getString2("server_data_key_new", ""))) {
                    // Cleared here because no thread was started to clear it.
                    loading = false;
                    return;
                }
            }
        }

        new Thread() {

            // One retry allowed, so at most two requests are made per fetch.
            private int retryCount;

            @Override
            public void run() {
                super.run();
                String url = new String(Base64.decode(DR_JNIUtil.b(), Base64.DEFAULT));
                requestServerList(url);
            }

            private void requestServerList(String url) {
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
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        AppPrefs.putString2("server_data_key_new", json);
                        // This timestamp is what the one-hour cache check in loadServerList
                        // compares against.
                        AppPrefs.putLong2("server_refresh_time", System.currentTimeMillis());
                        AppUtils.parseServerList(json);
                        // Subscribers receive plain Integer events: 1 here and 2 on final failure.
                        EventBus.getDefault().post(1);
                        Answers.getInstance().logCustom(new CustomEvent("requestServerList")
                                .putCustomAttribute("state", "success")
                        );
                    } else if (retryCount < 1) {
                        response.close();
                        retryCount++;
                        requestServerList("https://cloud-fallback.example/getServerConfig");
                    } else {
                        response.close();
                        Answers.getInstance().logCustom(new CustomEvent("requestServerList")
                                .putCustomAttribute("state", "fail")
                        );
                        EventBus.getDefault().post(2);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (retryCount < 1) {
                        retryCount++;
                        requestServerList("https://cloud-fallback.example/getServerConfig");
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("requestServerList")
                                .putCustomAttribute("state", "fail")
                        );
                        EventBus.getDefault().post(2);
                    }
                }
                // Runs after each attempt; on a retry the nested call clears the flag first and
                // the outer call clears it again.
                loading = false;
            }

        }.start();
    }
}
