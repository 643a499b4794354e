/*
 * Checks the FAQ screen's expandable list. It holds five question groups, group 4 expands to its
 * answer as child 0, and tapping the more entry starts the feedback screen.
 */
package com.proxy.shadowsocks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.proxy.shadowsocks.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void fiveQuestionsExpandToTheirAnswersAndMoreOpensFeedback() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ExpandableListView list = faq.findViewById(R.id.list);
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        // Group indices start at zero, so index 1 is the second question.
        assertEquals("Is Sailfish VPN free?", list.getExpandableListAdapter().getGroup(1));

        // expandGroup returns true only when it changes the group's state, which proves group 4
        // starts collapsed and opens here.
        assertTrue(list.expandGroup(4));
        assertEquals("Subscribe on the VIP screen of Sailfish VPN.", list.getExpandableListAdapter().getChild(4, 0));

        faq.findViewById(R.id.faq_more).performClick();
        assertEquals(FeedBackActivity.class.getName(),
                shadowOf(faq.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
