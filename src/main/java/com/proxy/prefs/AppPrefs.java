/*
 * Stores app settings as key-value pairs in one private SharedPreferences file through static
 * helpers. Four generic get/put pairs for boolean, String, int and long open that file from the
 * static app field on every call. The named getters and setters below wrap those pairs with fixed
 * keys and defaults. Every method dereferences app, so it has to be assigned before the first
 * call, and every write is committed synchronously.
 */
package com.proxy.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    /**
     * Must be set before any method here runs; each helper calls getSharedPreferences on it, so a
     * null value throws NullPointerException.
     */
    public static Application app;

    /**
     * Returns defaultValue when the key was never written; reading a key that was stored as
     * another type throws ClassCastException from SharedPreferences.
     */
    public static boolean getBoolean2(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean2(String key, boolean value) {
        // commit() blocks the calling thread until the write finishes, and its success flag is not
        // passed back to callers; the other put helpers behave the same way.
        app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static void putString2(String key, String value) {
        app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getString2(String key, String defaultValue) {
        SharedPreferences sharedPreferences = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putInt2(String key, int value) {
        app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static int getInt2(String key, int defaultValue) {
        SharedPreferences sharedPreferences = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void putLong2(String key, long value) {
        app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static long getLong2(String key, long defaultValue) {
        SharedPreferences sharedPreferences = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Every helper opens this one file name, so all keys below share one store and each key string
     * must be unique across types.
     */
    private static final String PREF_NAME = "vpn_preference";
    private static final String SPLASH_ADMOB_AD_ID = "splash_id";
    private static final String ADMOB_AD_ID = "admob_id";
    private static final String SPLASH_WAITING = "splash_ad_wait_time";
    private static final String SERVER_LIST_ADMOB_AD_ID = "server_list_id";
    private static final String SERVER_LIST_AD_DELAY = "serverlist_ad_delay_time";
    private static final String HAS_SHOW_MESSAGE = "has_show_message";
    private static final String MESSAGE_VERSION = "message_version";
    private static final String MESSAGE_BODY = "message_body";

    private static final String CONNECTED_ID = "connected_id";
    private static final String DISCONNECTED_ID = "disconnected_id";
    /**
     * The stored key string ends in 2 while the constant name does not; anything reading the file
     * directly must use this exact string.
     */
    private static final String RELIVE_NATIVE_ID = "relive_native_id2";
    private static final String HOME_AD_ID = "home_ad_id";

    /**
     * Returned by getSplashAdWaitTime until a value has been stored.
     */
    private static final int DEFAULT_SPLASH_WAITING = 6000;
    /**
     * 60 * 1000 evaluates to 60000, returned by getServerlistAdDelayTime until a value has been
     * stored.
     */
    private static final int DEFAULT_SERVER_LIST_DELAY = 60 * 1000;


    public static String getAdmobId() {
        // Every ID getter below falls back to this same fixed string when its key is unset, so a
        // caller cannot tell an unset ID from one saved with that exact value.
        return getString2(ADMOB_AD_ID, "=-0000000000000000~0000000000");
    }

    public static void setAdmobId(String admobId) {
        putString2(ADMOB_AD_ID, admobId);
    }

    public static String getReliveNativeId2() {
        return getString2(RELIVE_NATIVE_ID, "=-0000000000000000~0000000000");
    }

    public static void setReliveNativeId2(String id) {
        putString2(RELIVE_NATIVE_ID, id);
    }


    public static String getConnectedId() {
        return getString2(CONNECTED_ID, "=-0000000000000000~0000000000");
    }

    public static void setConnectedId(String id) {
        putString2(CONNECTED_ID, id);
    }

    public static String getDisconnectedId() {
        return getString2(DISCONNECTED_ID, "=-0000000000000000~0000000000");
    }

    public static void setDisconnectedId(String id) {
        putString2(DISCONNECTED_ID, id);
    }

    public static String getHomeAdId() {
        return getString2(HOME_AD_ID, "=-0000000000000000~0000000000");
    }

    public static void setHomeAdId(String id) {
        putString2(HOME_AD_ID, id);
    }


    public static String getSplashId() {
        return getString2(SPLASH_ADMOB_AD_ID, "=-0000000000000000~0000000000");
    }

    public static void setSplashId(String id) {
        putString2(SPLASH_ADMOB_AD_ID, id);
    }

    public static String getServerListId() {
        return getString2(SERVER_LIST_ADMOB_AD_ID, "=-0000000000000000~0000000000");
    }

    public static void setServerListId(String id) {
        putString2(SERVER_LIST_ADMOB_AD_ID, id);
    }

    public static int getSplashAdWaitTime() {
        return getInt2(SPLASH_WAITING, DEFAULT_SPLASH_WAITING);
    }

    public static void setSplashAdWaitTime(int time) {
        putInt2(SPLASH_WAITING, time);
    }

    public static int getServerlistAdDelayTime() {
        return getInt2(SERVER_LIST_AD_DELAY, DEFAULT_SERVER_LIST_DELAY);
    }

    public static void setServerlistAdDelayTime(int time) {
        putInt2(SERVER_LIST_AD_DELAY, time);
    }

    public static int getMessageVersion() {
        // -1 marks that no version was ever stored, so any stored version of 0 or more differs
        // from the unset state.
        return getInt2(MESSAGE_VERSION, -1);
    }


    public static void setMessageVersion(int version) {
        putInt2(MESSAGE_VERSION, version);
    }

    public static void setMessageBody(String body) {
        putString2(MESSAGE_BODY, body);
    }

    public static String getMessageBody() {
        // Gives an empty string, not null, when no body was stored.
        return getString2(MESSAGE_BODY, "");
    }

    public static boolean getHasShowMessage() {
        // Returns true until false has been explicitly stored.
        return getBoolean2(HAS_SHOW_MESSAGE, true);
    }

    public static void setHasShowMessage(boolean show) {
        putBoolean2(HAS_SHOW_MESSAGE, show);
    }

}
