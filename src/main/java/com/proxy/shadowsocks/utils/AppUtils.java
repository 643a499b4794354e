/*
 * Static helpers that open screens, share links and store pages, read locale and connectivity, and
 * turn a server-list JSON response into free and VIP lists. Launchers that start from the
 * application instance add FLAG_ACTIVITY_NEW_TASK because there is no calling activity. The store
 * launchers fall back to openUrl when the store app cannot take the intent. parseServerList also
 * writes the DEFAULT free and VIP hosts to AppPrefs, and VpnManager reads them back to build its
 * starting server.
 */
package com.proxy.shadowsocks.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.activity.FAQActivity;
import com.proxy.shadowsocks.activity.FeedBackActivity;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.bean.ServerData;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Goes through launchActivity, so a failed start is only logged and never thrown.
     */
    public static void openFeedback() {
        launchActivity(FeedBackActivity.class);
    }

    public static void openFaq() {
        launchActivity(FAQActivity.class);
    }

    /**
     * Reads Locale.getDefault() rather than the resource configuration that getLanguageCode and
     * isChineseLocale use.
     */
    public static boolean isRtlLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static String getLanguageCode() {
        Locale locale;
        // From API 24 the configuration holds a locale list and entry 0 is the primary locale;
        // older releases expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = BaseApplication.getInstance().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = BaseApplication.getInstance().getResources().getConfiguration().locale;
        }
        if (locale != null) {
            return locale.getLanguage();
        }
        // Returns an empty string rather than null when no locale is set.
        return "";
    }

    public static boolean isChineseLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = BaseApplication.getInstance().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = BaseApplication.getInstance().getResources().getConfiguration().locale;
        }
        // Both language and country must match, so zh with country CN gives true, while zh with TW
        // or with no country gives false.
        if (locale != null && !TextUtils.isEmpty(locale.getLanguage()) && locale.getLanguage().equalsIgnoreCase("zh") &&
                !TextUtils.isEmpty(locale.getCountry()) && locale.getCountry().equalsIgnoreCase("CN")) {
            return true;
        }
        return false;
    }


    public static void shareApp(Context context) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The store link is built from the running package name, so it points at whichever package
        // is installed.
        share.putExtra(Intent.EXTRA_TEXT, "Check out this VPN app. It's extremely fast and free to use. You should install it NOW! " +
                " https://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName());
        share.setType("text/plain");
        // The chooser makes the user pick the target app every time, and it is titled with the
        // share menu string.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.sanp_menu_item_share)));
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            // Flags 0 requests no extra package data, because only versionName is read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays empty when the package lookup throws NameNotFoundException.
        return version;
    }

    public static void openInPlayStore() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName()));
        // Restricting the intent to the store package makes startActivity throw when that app is
        // absent, which sends control to the catch and its web fallback.
        webIntent.setPackage("com.android.vending");
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(webIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // Retries the same link with no package set, so any app that handles web links can
            // open it.
            openUrl("https://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName());
        }
    }

    public static void openUrl(String url) {
        Context context = BaseApplication.getInstance().getApplicationContext();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The application context has no task of its own, so starting an activity from it
            // needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // A missing handler or a bad URL is only logged, and the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Takes a raw Class. A class that is not a declared activity fails inside startActivity and is
     * only logged.
     */
    public static void launchActivity(Class clazz) {
        Context context = BaseApplication.getInstance();
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the free and VIP lists from a JSON object with arrays under free and vip. Gson maps
     * each element to a ServerBean, and its line field sets the display name. An empty response
     * yields a ServerData holding two empty lists.
     */
    public static ServerData parseServerList(String response) {
        ServerData data = new ServerData();
        ArrayList<ServerBean> list = new ArrayList<>();
        ArrayList<ServerBean> vipList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(response)) {
                // One lenient Gson instance is reused for every element of both arrays.
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setLenient().create();
                JSONObject json = new JSONObject(response);

                // A missing free array throws into the catch and leaves both lists empty. A
                // missing vip array only leaves the VIP list empty, after the free list is filled.
                JSONArray freeServers = json.getJSONArray("free");
                for (int i = 0; i < freeServers.length(); i++) {
                    ServerBean server = gson.fromJson(freeServers.getJSONObject(i).toString(), ServerBean.class);
                    server.setVip(false);
                    if (!TextUtils.isEmpty(server.getLine()) && server.getLine().equals("NA")) {
                        server.setName(CountryNameMap.getCountryName(server.getCountryCode()));
                    } else if (!TextUtils.isEmpty(server.getLine()) && server.getLine().equals("DEFAULT")) {
                        server.setName(BaseApplication.getInstance().getString(R.string.server_name_default));
                        // Inserting at index 0 keeps DEFAULT first. With several DEFAULT entries,
                        // the last one ends up first and its host is the one left in prefs.
                        list.add(0, server);
                        // VpnManager.loadDefaultServer reads these keys to build its starting free
                        // server.
                        AppPrefs.putString2("default_server", server.getHost());
                        AppPrefs.putString2("default_server_country_code", server.getCountryCode());
                        // Skips the add at the end of the loop, so the DEFAULT server is not
                        // listed twice.
                        continue;
                    } else {
                        server.setName(CountryNameMap.getCountryName(server.getCountryCode()) + BaseApplication.getInstance().getString(R.string.server_name_line) + server.getLine());
                    }
                    list.add(server);
                }

                JSONArray vipServers = json.getJSONArray("vip");
                for (int j = 0; j < vipServers.length(); j++) {
                    ServerBean bean = gson.fromJson(vipServers.getJSONObject(j).toString(), ServerBean.class);
                    bean.setVip(true);
                    if (!TextUtils.isEmpty(bean.getLine()) && bean.getLine().equals("NA")) {
                        bean.setName(CountryNameMap.getCountryName(bean.getCountryCode()));
                    } else if (!TextUtils.isEmpty(bean.getLine()) && bean.getLine().equals("DEFAULT")) {
                        bean.setName(BaseApplication.getInstance().getString(R.string.server_name_default));
                        vipList.add(0, bean);
                        // VIP counterparts of the free default keys, read by VpnManager when
                        // is_vip is set.
                        AppPrefs.putString2("default_server_vip", bean.getHost());
                        AppPrefs.putString2("default_server_country_code_vip", bean.getCountryCode());
                        continue;
                    } else {
                        bean.setName(CountryNameMap.getCountryName(bean.getCountryCode()) + BaseApplication.getInstance().getString(R.string.server_name_line) + bean.getLine());
                    }
                    vipList.add(bean);
                }
            }
        } catch (Exception e) {
        }
        // Any exception during parsing is dropped. Servers parsed before it stay in the lists and
        // the rest are lost.
        data.setFreeServers(list);
        data.setVipServers(vipList);
        return data;
    }

    // Sorts both lists in place before comparing them element by element.
    public static <T extends Comparable<T>> boolean listsEqual(List<T> first, List<T> second) {
        // Lists of different sizes return false at once and are left unsorted; two empty lists
        // count as equal.
        boolean equalFlag = false;
        if (first.size() == second.size()) {
            Collections.sort(first);
            Collections.sort(second);
            equalFlag = true;
            // After sorting, the first unequal pair ends the loop. For example, [b, a] and [a, c]
            // sort to [a, b] and [a, c] and fail at index 1.
            for (int i = 0; i < first.size(); i++) {
                if (!first.get(i).equals(second.get(i))) {
                    equalFlag = false;
                    break;
                }
            }
        }
        return equalFlag;
    }


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // isAvailable reports whether a connection is possible, not that one is established. No
        // active network gives false.
        return (activeNetworkInfo != null && activeNetworkInfo.isAvailable());
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void openFacebookPage(Context context) {
        String FBURL = "fb://page/100000000000000";
        String FBPageURL = "https://www.facebook.com/ExamplePage/";
        Intent FBIntent = new Intent(Intent.ACTION_VIEW);
        FBIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FBIntent.setData(Uri.parse(FBURL));
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the check to activities that accept an implicit view intent.
        List<ResolveInfo> fbActivityInfo = packageManager.queryIntentActivities(FBIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // When no app handles the page URI, the same intent is pointed at the web page instead. If
        // nothing handles that either, the method returns without starting anything.
        if (fbActivityInfo == null || fbActivityInfo.size() == 0) {
            FBIntent.setData(Uri.parse(FBPageURL));
            List<ResolveInfo> webActivityInfo = packageManager.queryIntentActivities(FBIntent, PackageManager.GET_INTENT_FILTERS);
            if (webActivityInfo == null || webActivityInfo.size() == 0) {
                return;
            }
        }
        // Starts whichever data the intent holds at this point, the app URI or the web page.
        context.startActivity(FBIntent);
    }

    /**
     * Uses the same store-then-web fallback as openInPlayStore, for any given link.
     */
    public static void openUrlInStore(String url) {
        Context context = BaseApplication.getInstance().getApplicationContext();
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        webIntent.setPackage("com.android.vending");
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(webIntent);
        } catch (Exception e) {
            e.printStackTrace();
            openUrl(url);
        }
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds. For example, 3725 gives 1, 2 and
     * 5 and returns 01:02:05.
     */
    public static String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 3600 % 60;
        // Padding only adds a leading zero below 10, so hours above 99 print in full, as in
        // 100:00:00 for 360000.
        String hourString = hours > 9 ? hours + "" : "0" + hours;
        String minuteString = minutes > 9 ? minutes + "" : "0" + minutes;
        String secondString = seconds > 9 ? seconds + "" : "0" + seconds;
        return hourString + ":" + minuteString + ":" + secondString;
    }
}
