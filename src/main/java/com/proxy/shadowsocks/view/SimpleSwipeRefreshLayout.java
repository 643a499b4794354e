/*
 * Swipe-to-refresh layout that decides whether a pull may start from a view given through
 * setViewGroup. When that view is an AbsListView, the list's scroll position decides; otherwise
 * the default SwipeRefreshLayout check applies.
 */
package com.proxy.shadowsocks.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class SimpleSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * May be null or a non-list view; canChildScrollUp then falls back to super.
     */
    private View viewGroup;

    public SimpleSwipeRefreshLayout(Context context) {
        super(context);
    }

    public SimpleSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {

        // A list can scroll up unless its first item is fully visible at the top
        if (viewGroup != null && viewGroup instanceof AbsListView) {
            AbsListView absListView = (AbsListView) viewGroup;
            // An empty list returns false, so a pull may start. If the first visible position is
            // 0, child 0's top is 0 and the padding is 8, then 0 < 8 is true: the list counts as
            // still scrolled and the pull is blocked.
            return absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                    .getTop() < absListView.getPaddingTop());
        }
        return super.canChildScrollUp();
    }

    public void setViewGroup(View viewGroup) {
        this.viewGroup = viewGroup;
    }
}
