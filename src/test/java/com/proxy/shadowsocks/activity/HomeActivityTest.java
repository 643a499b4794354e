/*
 * Tests the home screen with the VPN builder and the protecting service replaced by shadows.
 * Connecting asks for VPN consent, then the test starts LocalVpnService itself and checks the
 * connected views, the timer and notification 101; disconnecting through the dialog reverses them.
 * Other tests cover a refused start, no server chosen, the China notice, the drawer menu entries,
 * rating requests and the dialogs on start. Posting 102 on the default EventBus with isRunning set
 * lets a test make home react to a new connection without running a service.
 */
package com.proxy.shadowsocks.activity;

import static com.proxy.shadowsocks.AppTestSupport.idle;
import static com.proxy.shadowsocks.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.stubs.ShadowProtectingVpnService;
import com.proxy.shadowsocks.stubs.ShadowVpnBuilder;
import com.proxy.shadowsocks.view.AvailableChinaDialog;
import com.proxy.shadowsocks.view.RateStarDialog;
import com.proxy.shadowsocks.view.RegionNoticeDialog;
import com.proxy.shadowsocks.view.UpdateDialog;
import com.proxy.shadowsocks.view.StarChoice;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowProtectingVpnService.class})
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        AppPrefs.putBoolean2("relive_native_enable2", false);
        // The trial offer time is set to now so home does not launch the offer screen. That way
        // every getNextStartedActivity in these tests sees only what the test itself triggered,
        // and the relive switch above keeps its ad overlay out.
        AppPrefs.putLong2("free_trial_activity_show_time", System.currentTimeMillis());
    }

    // Reads the notification posted with id 101. Each later post under the same id replaces it, so
    // this returns the most recent connect or disconnect state.
    private static Notification lastNotification(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(101);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectAsksConsentShowsConnectedThenDisconnectStopsIt() throws Exception {
        // A server has to be set before connect, or home shows the choose-server toast instead, as
        // withNoServerAToastAndTheServerSheetOpen shows.
        AppPrefs.putString2("default_server", "127.0.0.1");
        AppPrefs.putString2("default_server_country_code", "DE");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.connect).performClick();
        // Connect starts the platform's VPN consent screen for result with request code 1001.
        // Feeding RESULT_OK back plays the user's approval, and the progress image then shows.
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress_image).getVisibility());

        // Robolectric records started services but does not run them, so the test creates the
        // service and calls onStartCommand itself.
        AppTestSupport.startVpnService(home);
        waitUntil(() -> home.findViewById(R.id.connect2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.connected_text_layout).getVisibility());
        // the displayed time is the connection's elapsed seconds, from zero
        Chronometer timer = home.findViewById(R.id.timer);
        // The chronometer does not tick on its own under the test, so the listener is called by
        // hand; it rewrites the text as hours, minutes and seconds.
        timer.getOnChronometerTickListener().onChronometerTick(timer);
        String first = text(home, R.id.timer);
        // Either 0 or 1 second may already have passed since the connection began.
        assertTrue(first, first.matches("00:00:0[01]"));
        idle(3000);
        timer.getOnChronometerTickListener().onChronometerTick(timer);
        // Worked example: if first is 00:00:01, the digit at index 7 is 1. After 3000 ms of looper
        // time the next tick must read 00:00:04.
        assertEquals("00:00:0" + (first.charAt(7) - '0' + 3), text(home, R.id.timer));
        // A default server given only by address shows as Optimal server, and the country code DE
        // still yields a flag drawable.
        assertEquals("Optimal server", text(home, R.id.server_name));
        assertNotNull(((ImageView) home.findViewById(R.id.country_image)).getDrawable());
        Notification connected = lastNotification(home);
        assertEquals("VPN is on", connected.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected with Optimal server", connected.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping connect while connected asks first, and the dialog's negative button is the
        // choice that disconnects.
        home.findViewById(R.id.connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.snap_alert_negative_button).performClick();
        waitUntil(() -> home.findViewById(R.id.connect1).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_connect_text_layout).getVisibility());
        assertTrue(!LocalVpnService.isRunning);
        Notification off = lastNotification(home);
        assertEquals("VPN is off", off.extras.getString(Notification.EXTRA_TITLE));
        // The off text is one of the risk_array strings, so only membership is checked, not one
        // fixed string.
        assertTrue(Arrays.asList(home.getResources().getStringArray(R.array.risk_array))
                .contains(off.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }

    @Test
    public void failedStartPutsTheButtonBack() throws Exception {
        AppPrefs.putString2("default_server", "127.0.0.1");
        // refuse makes the builder shadow fail. A null prepare result means consent is already
        // given, so connect goes straight to the service with no result round trip.
        ShadowVpnBuilder.refuse = true;
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.connect).performClick();
        AppTestSupport.startVpnService(home);
        // The progress image going away shows the failure was handled, and connect1 being visible
        // again shows the idle button is back.
        waitUntil(() -> home.findViewById(R.id.progress_image).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.connect1).getVisibility());
        assertTrue(!LocalVpnService.isRunning);
    }

    @Test
    public void withNoServerAToastAndTheServerSheetOpen() {
        // No default_server is set here, so connect cannot go on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.connect).performClick();
        assertEquals("Please choose a server first", ShadowToast.getTextOfLatestToast());
        // The sheet opens after the toast, so the looper is advanced a second before its state is
        // read.
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(home.findViewById(R.id.bottom_sheet)).getState());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaLocaleWithServiceOffShowsTheNotice() {
        AppPrefs.putString2("default_server", "127.0.0.1");
        AppPrefs.putBoolean2("available_in_china", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.connect).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AvailableChinaDialog);
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
    }

    // Clicks a drawer row by position with a null view and returns the next activity started from
    // the application, which is where these menu intents are recorded.
    private static Intent clickMenu(HomeActivity home, int position) {
        ListView menu = home.findViewById(R.id.snap_navigation_menu_list);
        menu.performItemClick(null, position, position);
        return shadowOf(home.getApplication()).getNextStartedActivity();
    }

    @Test
    public void drawerMenuEntriesOpenTheirScreensAndIntents() {
        // is_vip is true here, and the assertion below pins the first drawer row to the VIP centre
        // label.
        AppPrefs.putBoolean2("is_vip", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_indicate).performClick();
        ListView menu = home.findViewById(R.id.snap_navigation_menu_list);
        assertEquals("VIP centre", ((StarChoice) menu.getAdapter().getItem(0)).getLabel());

        assertEquals(VipActivity2.class.getName(), clickMenu(home, 0).getComponent().getClassName());
        assertEquals(AppUsingVpnActivity.class.getName(), clickMenu(home, 1).getComponent().getClassName());
        Intent about = clickMenu(home, 2);
        // The about intent is used to build a real AboutActivity, so its version text can be
        // checked.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Sailfish VPN 1.0", text(aboutScreen, R.id.about_version));
        assertEquals(FeedBackActivity.class.getName(), clickMenu(home, 3).getComponent().getClassName());
        assertEquals(FAQActivity.class.getName(), clickMenu(home, 4).getComponent().getClassName());
        Intent share = clickMenu(home, 5);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT. The text inside it ends with
        // the store query for the app's own package.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("id=free.vpn.unblock.proxy.sailfish.pro"));
        Intent rate = clickMenu(home, 6);
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=free.vpn.unblock.proxy.sailfish.pro", rate.getDataString());

        // no Facebook app: the page opens in whatever shows web pages
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage/"));
        // An empty ResolveInfo makes the page intent resolvable, so row 7 starts a view intent
        // that carries the page address as data.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
        assertEquals("https://www.facebook.com/ExamplePage/", clickMenu(home, 7).getDataString());
    }

    @Test
    public void everySecondNewConnectionAsksForARatingAndFiveStarsOpenTheStore() {
        AppPrefs.putString2("default_server", "127.0.0.1");
        // With the connected ad off, the only dialog that can appear after a connection is the
        // rating one.
        AppPrefs.putBoolean2("connected_enable", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // isRunning is set before the posts so home treats each 102 as a connection that is up.
        LocalVpnService.isRunning = true;
        EventBus.getDefault().post(102);
        idle(100);
        // The first new connection brings no dialog and the second brings the rating dialog, which
        // is the every-second rule.
        assertEquals(null, ShadowDialog.getLatestDialog());

        EventBus.getDefault().post(102);
        idle(100);
        RateStarDialog rate = (RateStarDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Gaining focus starts the star lighting, and star 1 already shows the yellow drawable at
        // that point.
        rate.onWindowFocusChanged(true);
        assertEquals(R.drawable.vpn_star_yellow, shadowOf(((ImageView) rate.findViewById(R.id.iv_score1)).getDrawable()).getCreatedFromResId());
        // the stars take taps only once the lighting has run a while
        rate.findViewById(R.id.iv_score5).performClick();
        // A tap before the lighting has run is ignored. After 1500 ms the same tap records
        // fivestar and opens the store app.
        assertFalse(AppPrefs.getBoolean2("fivestar", false));
        idle(1500);
        rate.findViewById(R.id.iv_score5).performClick();
        assertTrue(AppPrefs.getBoolean2("fivestar", false));
        assertEquals("com.android.vending", shadowOf(home.getApplication()).getNextStartedActivity().getPackage());

        EventBus.getDefault().post(102);
        EventBus.getDefault().post(102);
        idle(100);
        assertEquals(2, AppPrefs.getInt2("connect_number", 0));
    }

    @Test
    public void startNoticesShowTheUpdateDialogOrTheNewMessageOnce() {
        // A current_package different from the app's own makes home show the update dialog, and
        // its button opens the store page for that package.
        AppPrefs.putString2("current_package", "com.example.newvpn");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateDialog);
        update.findViewById(R.id.go_gp).performClick();
        Intent store = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.newvpn", store.getDataString());

        // The dialog shadow is reset between builds so getLatestDialog sees only the dialog of the
        // home just built.
        ShadowDialog.reset();
        // An empty package means no update dialog. The message settings then decide, and version 2
        // with the shown flag false brings up the message dialog with this body.
        AppPrefs.putString2("current_package", "");
        AppPrefs.setMessageVersion(2);
        AppPrefs.setMessageBody("Servers moved");
        AppPrefs.setHasShowMessage(false);
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof RegionNoticeDialog);
        assertEquals("Servers moved", ((TextView) notice.findViewById(R.id.update_message)).getText().toString());

        ShadowDialog.reset();
        // This third build comes after the message was already shown once, so no dialog appears.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
