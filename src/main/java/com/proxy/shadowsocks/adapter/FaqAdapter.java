/*
 * Feeds an expandable list with five question-and-answer entries, each a title group holding
 * exactly one answer child. loadTexts builds both text arrays from string resources and fills the
 * app name into the last four titles and the last answer with String.format. It must run before
 * the list asks for counts or views, because both arrays start null. Group and child rows are
 * recycled through holder objects kept as view tags, and the group icon follows the expanded
 * state.
 */
package com.proxy.shadowsocks.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.proxy.shadowsocks.base.BaseApplication;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class FaqAdapter extends BaseExpandableListAdapter {

    /**
     * Indexed by group position; its length sets the group count.
     */
    private String[] groupTitles;

    /**
     * Parallel to groupTitles: entry i is the only child text of group i.
     */
    private String[] childSummaries;

    /**
     * Reads every string through BaseApplication's context instead of a passed one; calling it
     * again replaces both arrays.
     */
    public void loadTexts() {
        groupTitles = new String[]{
                BaseApplication.getContext().getString(R.string.faq_title_1),
                String.format(BaseApplication.getContext().getString(R.string.faq_title_2), BaseApplication.getContext().getResources().getString(R.string.app_name)),
                String.format(BaseApplication.getContext().getString(R.string.faq_title_3), BaseApplication.getContext().getResources().getString(R.string.app_name)),
                String.format(BaseApplication.getContext().getString(R.string.faq_title_4), BaseApplication.getContext().getResources().getString(R.string.app_name)),
                String.format(BaseApplication.getContext().getString(R.string.faq_title_5), BaseApplication.getContext().getResources().getString(R.string.app_name))
        };

        childSummaries = new String[]{
                BaseApplication.getContext().getString(R.string.faq_sumary_1),
                BaseApplication.getContext().getString(R.string.faq_sumary_2),
                BaseApplication.getContext().getString(R.string.faq_sumary_3),
                BaseApplication.getContext().getString(R.string.faq_sumary_4),
                String.format(BaseApplication.getContext().getString(R.string.faq_sumary_5), BaseApplication.getContext().getResources().getString(R.string.app_name))
        };
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because every group has exactly one child, as getChildrenCount
        // returns 1.
        return childSummaries[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this is 0 for every group, so child ids are unique only within
        // a group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so layout params declared on the root of faq_item_summary
            // are not applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item_summary, null);
            holder = new ChildHolder();
            holder.summaryView = convertView.findViewById(R.id.item_summary);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // Set on every call because a recycled row still shows the previous group's answer.
        holder.summaryView.setText(childSummaries[groupPosition]);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupTitles.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which stay stable only while the arrays keep their order.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item_title, null);
            holder = new GroupHolder();
            holder.titleView = convertView.findViewById(R.id.item_title);
            holder.iconView = convertView.findViewById(R.id.ic_title);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        holder.titleView.setText(groupTitles[groupPosition]);

        // The icon is set in both branches because a recycled group row may still carry the other
        // state's drawable.
        if (isExpanded) {
            holder.iconView.setBackgroundResource(R.drawable.ic_faq_item_title_selected);
        } else {
            holder.iconView.setBackgroundResource(R.drawable.ic_faq_item_title_default);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the title and icon views of one group row so they are looked up only when the row is
     * first inflated.
     */
    class GroupHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    class ChildHolder {
        public TextView summaryView;
    }
}
