/*
 * Tests the feedback form. Checked problem options and the typed message are joined into the body
 * of a SENDTO mail intent that the submit menu item starts. An empty form, or one sent with no
 * active network, only shows a toast and starts no activity. setUp builds a fresh screen after
 * resetApp for each test.
 */
package com.proxy.shadowsocks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.widget.EditText;

import com.proxy.shadowsocks.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    private FeedBackActivity feedback;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    private void send() {
        // Submit is an options-menu item, not a view, so it is triggered through the shadow's menu
        // click.
        shadowOf(feedback).clickMenuItem(R.id.feedback_submit);
    }

    @Test
    public void checkedProblemsAndTheMessageMakeTheMail() {
        feedback.findViewById(R.id.feed_problem_group_q1).performClick();
        feedback.findViewById(R.id.feed_problem_group_q3).performClick();
        EditText message = feedback.findViewById(R.id.feed_problem_message);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation and flag bits in
        // the input type do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, message.getInputType() & InputType.TYPE_MASK_CLASS);
        message.setText("too slow at night");
        send();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Feedback for Sailfish VPN", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the checked labels joined with "&", followed by "others:" and the message.
        // Checking q1 and q3 therefore gives two labels ahead of the text.
        assertEquals("Cannot connect&Disconnects often&others:too slow at night", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nothingFilledOrOfflineShowsItsToast() {
        // No box is checked and no message is typed, so the empty-form toast comes before any
        // network check.
        send();
        assertEquals("Please choose a problem or write a message", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network fails the connectivity check. Checking q2 makes the form
        // non-empty, so the network toast is what this second send reaches.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        feedback.findViewById(R.id.feed_problem_group_q2).performClick();
        send();
        assertEquals("Please check your network", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());
    }
}
