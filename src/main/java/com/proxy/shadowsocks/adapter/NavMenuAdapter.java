/*
 * Renders a navigation menu from StarChoice entries, drawing entries whose isDefault() is true as
 * divider rows and the rest as icon-and-label rows. setItems must be called before the list is
 * shown, because items starts null and getCount reads its size. Two view types keep recycled
 * dividers and menu rows apart, and menu rows cache their child views in a holder stored as the
 * view tag.
 */
package com.proxy.shadowsocks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.proxy.shadowsocks.view.StarChoice;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.util.ArrayList;

public class NavMenuAdapter extends BaseAdapter {

	static class MenuItemHolder {
		ImageView icon;
		TextView text;
		ImageView adBadge;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks divider rows and type 0 menu rows, matching the 2 from getViewTypeCount.
		return items.get(position).isDefault() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItemHolder holder = null;
		StarChoice item = items.get(position);
		if (convertView == null) {
			if (item.isDefault()) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.snap_navigation_menu_divider, parent,
						false);
				// A new divider returns at once without a holder, since it has nothing to bind.
				return convertView;
			} else {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.snap_navigation_menu_item, parent,
						false);
			}

			holder = new MenuItemHolder();
			holder.icon = convertView.findViewById(R.id.snap_navigation_menu_item_icon);
			holder.text = convertView.findViewById(R.id.snap_navigation_menu_item_text);
			holder.adBadge = convertView.findViewById(R.id.snap_navigation_menu_item_ad);
			convertView.setTag(holder);
		} else {
			holder = (MenuItemHolder) convertView.getTag();
		}

		if (item.isDefault()) {
			return convertView;
		} else {
			// The view types keep dividers and items apart, so a recycled view here has its holder.
			if (holder != null) {
				int code = item.getCode();
				if (holder.icon != null) {
					// The item's code is passed directly as a drawable resource id.
					holder.icon.setImageResource(code);
				}
				if (holder.text != null) {
					holder.text.setText(item.getLabel());
				}
			}
		}

		return convertView;
	}

	private ArrayList<StarChoice> items = null;

	private Context context = null;

	public NavMenuAdapter(Context context) {
		// Used only to inflate rows in getView.
		this.context = context;
	}

	public void setItems(ArrayList<StarChoice> items) {
		this.items = items;
	}
}
