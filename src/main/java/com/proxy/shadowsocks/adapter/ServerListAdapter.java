/*
 * Lists VPN servers for selection, highlighting the row whose name matches the current server and
 * marking VIP servers. The constructor and updateSelectedName derive selectedName from
 * VpnManager's current server, falling back to the default server name string when there is none.
 * getView compares that name with each ServerBean name and records the match in selectedPosition.
 * The is_vip preference decides which signal image a VIP server shows, and setServers must be
 * called before the list asks for its count.
 */
package com.proxy.shadowsocks.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.utils.DrawableUtil;
import com.proxy.shadowsocks.utils.VpnManager;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {
    private List<ServerBean> servers;
    /**
     * Written only while rows are drawn, so it holds the last matching row rendered and keeps its
     * old value if no row matches.
     */
    public int selectedPosition;
    /**
     * Null or empty means no row is highlighted.
     */
    private String selectedName;

    /**
     * selectedName is set only when the list kind matches the user's state, a VIP list for a VIP
     * user or a free list for a non-VIP user; for example isVipServer true with is_vip false
     * leaves it null, so no row is highlighted.
     */
    public ServerListAdapter(boolean isVipServer) {
        if(isVipServer && AppPrefs.getBoolean2("is_vip", false)){
           if(VpnManager.getInstance().getCurrentServer() == null){
               selectedName = BaseApplication.getContext().getString(R.string.server_name_default);
           }else {
               selectedName = VpnManager.getInstance().getCurrentServer().displayName;
           }
        }
        if(!isVipServer && !AppPrefs.getBoolean2("is_vip", false)){
            if(VpnManager.getInstance().getCurrentServer() == null){
                selectedName = BaseApplication.getContext().getString(R.string.server_name_default);
            }else {
                selectedName = VpnManager.getInstance().getCurrentServer().displayName;
            }
        }
    }

    public void setServers(List<ServerBean> servers) {
        this.servers = servers;
    }

    public void updateSelectedName(boolean isVipUnlocked) {
        // Cleared first so that a locked state leaves no highlight after the refresh.
        selectedName = "";
        if(isVipUnlocked){
            if(VpnManager.getInstance().getCurrentServer() == null){
                selectedName = BaseApplication.getContext().getString(R.string.server_name_default);
            }else {
                selectedName = VpnManager.getInstance().getCurrentServer().displayName;
            }
        }
        // Redraws the rows so getView reapplies the highlight and selectedPosition.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_list, null);
            holder.serverName = convertView.findViewById(R.id.server_name);
            holder.icon = convertView.findViewById(R.id.server_icon);
            holder.vipIcon = convertView.findViewById(R.id.server_icon_vip);
            holder.selection = convertView.findViewById(R.id.selection);
            holder.item = convertView.findViewById(R.id.server_item);
            holder.signal = convertView.findViewById(R.id.server_signal);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ServerBean server = servers.get(position);


        // Compares with getName() while selectedName came from displayName, so a row highlights
        // only when those two strings are equal.
        if (!TextUtils.isEmpty(selectedName) && selectedName.equals(server.getName())) {
            holder.item.setBackgroundResource(R.drawable.server_item_select_bg);
            selectedPosition = position;
        } else {
            // Non-matching rows hide the selection view and clear the background, because a
            // recycled row may have been highlighted before.
            holder.selection.setVisibility(View.GONE);
            holder.item.setBackground(null);
        }

        Drawable drawable = DrawableUtil.getDrawableByName(parent.getContext(), server.getIconName());

        // The server's own icon is used only when it resolves and the server's name is non-empty
        // and not the default server name; otherwise icon_default is shown.
        if (drawable != null &&
                !TextUtils.isEmpty(server.getName()) && !server.getName().equals(BaseApplication.getContext().getString(R.string.server_name_default))){
            holder.icon.setImageDrawable(drawable);
        } else {
            holder.icon.setImageDrawable(DrawableUtil.getDrawableById(parent.getContext(), R.drawable.icon_default));
        }


        if (server.isVip()) {
            holder.vipIcon.setVisibility(View.VISIBLE);
            // A VIP server shows vip_signal to a non-VIP user and the normal signal once is_vip is
            // true.
            if (!AppPrefs.getBoolean2("is_vip",false)) {
                holder.signal.setImageResource(R.drawable.vip_signal);
            } else {
                holder.signal.setImageResource(R.drawable.server_signal);
            }
        } else {
            holder.vipIcon.setVisibility(View.GONE);
            holder.signal.setImageResource(R.drawable.server_signal);
        }


        // The label depends on the icon name: a server without one is shown under the default
        // server name even if it has a name of its own.
        if (TextUtils.isEmpty(server.getIconName())) {
            holder.serverName.setText(parent.getContext().getString(R.string.server_name_default));
        } else {
            holder.serverName.setText(server.getName());
        }
        return convertView;
    }

    /**
     * Caches one row's child views, attached with setTag so recycled rows skip the lookups.
     */
    class ViewHolder {
        private TextView serverName;
        private ImageView icon;
        private ImageView vipIcon;
        private ImageView selection;
        private RelativeLayout item;
        private ImageView signal;
    }
}
