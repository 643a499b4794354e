package com.proxy.shadowsocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.core.AppSelectionManager;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.core.VpnState;
import com.proxy.shadowsocks.stubs.ShadowVpnBuilder;
import com.proxy.shadowsocks.utils.AdManager;
import com.proxy.shadowsocks.utils.ServerListLoader;
import com.proxy.shadowsocks.utils.VpnManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

/** Shared test set-up: singletons and static flags survive from test to test in one sandbox. */
public class AppTestSupport {

    /** Waits for the start's server-list load, then clears every static the app keeps. */
    public static void resetApp() throws Exception {
        for (int i = 0; i < 100 && ServerListLoader.getInstance().loading; i++) {
            Thread.sleep(50);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(VpnManager.class, "instance", null);
        setStatic(ServerListLoader.class, "instance", null);
        setStatic(AdManager.class, "instance", null);
        setStatic(AppSelectionManager.class, "instance", null);
        VpnState.enabled = false;
        LocalVpnService.isRunning = false;
        LocalVpnService.startRequested = false;
        LocalVpnService.proxyUrl = null;
        ShadowVpnBuilder.reset();
        // the billing stand-in's store outlives the test that bought: the start's query saw it
        BillingClient.setTestAnswers(false, Collections.<SkuDetails>emptyList());
        AppPrefs.putBoolean2("is_vip", false);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores the stand-in cloud server's list as the app's cached one and parses it. */
    public static void cacheStubServerList() throws java.io.IOException {
        String json = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/robolectric/com/proxy/shadowsocks/stubs/getServerConfig.json")));
        com.proxy.prefs.AppPrefs.putString2("server_data_key_new", json);
        com.proxy.prefs.AppPrefs.putLong2("server_refresh_time", System.currentTimeMillis());
        com.proxy.shadowsocks.utils.AppUtils.parseServerList(json);
    }

    /** Lets the main thread run until the condition holds (5 s at most). */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    /** Plays the system's part for the service the app started last: creates and starts it. */
    public static LocalVpnService startVpnService(Activity from) {
        Intent intent = shadowOf(from.getApplication()).getNextStartedService();
        LocalVpnService service = Robolectric.buildService(LocalVpnService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Plays the system's part for the activity that from started last. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(from.getApplication()).getNextStartedActivity();
        }
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
