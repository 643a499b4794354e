/*
 * Drives the per-app VPN selection screen against two launcher apps that setUp registers in the
 * package manager. The tests pick apps by tapping list rows and toggle the mode through the switch
 * view. They check the shared VpnState.enabled flag, the app_using_key preference and the On/Off
 * label. They also cover leaving the screen with LocalVpnService.isRunning set or left false. Each
 * test calls open first, because open is what fills screen and list.
 */
package com.proxy.shadowsocks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.core.AppSelectionManager;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.core.VpnState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
public class AppUsingVpnActivityTest {
    private AppUsingVpnActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps a VpnState or an app selection left by an earlier test in the same
        // sandbox from deciding how the switch starts.
        AppTestSupport.resetApp();
        // Both apps are registered against this main/launcher query, so a lookup with an equal
        // intent returns exactly these two entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        // Zeta is registered before Alpha, so the Alpha-first order asserted later has to come
        // from the screen's own sorting and not from insertion order.
        for (String[] app : new String[][]{{"com.zeta.mail", "Zeta Mail"}, {"com.alpha.browser", "Alpha Browser"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[0] + ".Main";
            // a label with styling, as an app's label resource may carry, is not a String
            SpannableString label = new SpannableString(app[1]);
            // This bolds the first four characters of each label. The label is then a spanned
            // CharSequence, and label(row) compares it only through toString, which drops the
            // span.
            label.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
            info.nonLocalizedLabel = label;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
    }

    /**
     * Waits until the adapter is set and both rows are laid out. The list can still be empty when
     * setup returns, and 2 matches the two registered apps.
     */
    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(AppUsingVpnActivity.class).setup().get();
        list = screen.findViewById(R.id.list);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);
    }

    private String label(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_app_label)).getText().toString();
    }

    @Test
    public void listsOtherLauncherAppsSortedAndTheSwitchNeedsASelection() throws Exception {
        open();
        assertEquals("Alpha Browser", label(0));
        assertEquals("Zeta Mail", label(1));

        // With nothing selected, the switch must refuse: it shows the toast and leaves
        // VpnState.enabled false.
        screen.findViewById(R.id.iv_switch).performClick();
        assertEquals("Choose at least one app first", ShadowToast.getTextOfLatestToast());
        assertFalse(VpnState.enabled);

        // After sorting, row 1 is Zeta Mail, so this tap selects com.zeta.mail.
        list.getChildAt(1).performClick();
        assertTrue(AppSelectionManager.getInstance(screen).isSelected("com.zeta.mail"));
        screen.findViewById(R.id.iv_switch).performClick();
        assertTrue(VpnState.enabled);
        assertTrue(AppPrefs.getBoolean2("app_using_key", false));
        assertEquals("On", ((TextView) screen.findViewById(R.id.tv_switch_state)).getText().toString());

        // removing the last app turns the mode off
        list.getChildAt(1).performClick();
        assertFalse(AppSelectionManager.getInstance(screen).isSelected("com.zeta.mail"));
        assertFalse(VpnState.enabled);
        assertEquals("Off", ((TextView) screen.findViewById(R.id.tv_switch_state)).getText().toString());
    }

    @Test
    public void leavingWhileConnectedWithAChangeAsksAndTheNegativeChoiceStopsTheVpn() throws Exception {
        // This is set before open, so the screen starts as if a VPN is already connected. That is
        // what makes leaving with a change ask first.
        LocalVpnService.isRunning = true;
        open();
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.iv_switch).performClick();

        // A row tap and a switch tap count as a change made while connected, so back shows the
        // apply dialog instead of finishing.
        screen.onBackPressed();
        Dialog apply = ShadowDialog.getLatestDialog();
        assertTrue(apply.isShowing());
        assertFalse(screen.isFinishing());
        // The negative choice does two things: it finishes the screen and it clears
        // LocalVpnService.isRunning.
        apply.findViewById(R.id.snap_alert_negative_button).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(LocalVpnService.isRunning);
    }

    @Test
    public void leavingWhileDisconnectedJustCloses() throws Exception {
        // Here isRunning keeps the false value from resetApp, so even with a changed selection,
        // back finishes at once with no dialog.
        open();
        list.getChildAt(0).performClick();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
