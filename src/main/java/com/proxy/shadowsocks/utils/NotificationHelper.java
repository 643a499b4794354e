/*
 * Posts the VPN status notification, always with id 101, so each call replaces the last one. The
 * connected state gives an ongoing notice naming the current server from VpnManager. The
 * disconnected state gives a dismissable notice with a random risk line. Tapping either one opens
 * HomeActivity.
 */
package com.proxy.shadowsocks.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.proxy.shadowsocks.activity.HomeActivity;

import free.vpn.unblock.proxy.sailfish.pro.R;

import java.util.Random;

public class NotificationHelper {

    /**
     * Creating a channel that already exists has no effect, so calling this on every post is
     * harmless. It returns the id for the builder.
     */
    private static String createChannel(Context context, String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channelId;
    }

    public static void showNotification(Context context, boolean connectState) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = null;
        // In API 26 notification channel is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 no channel is created and channelId stays null.
            channelId = createChannel(context, "VPN connection state", "Sailfish VPN");
        }

        String title;
        String content;
        if (connectState) {
            title = context.getResources().getString(R.string.optimal_location);
            // Falls back to the generic success text when there is no current server or its
            // display name is empty.
            content = (VpnManager.getInstance().getCurrentServer() != null && !TextUtils.isEmpty(VpnManager.getInstance().getCurrentServer().displayName)) ?
                    context.getResources().getString(R.string.connected_with) + " " + VpnManager.getInstance().getCurrentServer().displayName :
                    context.getResources().getString(R.string.connect_success);
        } else {
            title = context.getResources().getString(R.string.notify_off);
            String[] risks = context.getResources().getStringArray(R.array.risk_array);
            // nextInt(length) picks an index from 0 to length-1; an empty array would throw here.
            content = risks[new Random().nextInt(risks.length)];
        }

        Intent mainIntent = new Intent(context, HomeActivity.class);

        // Request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Auto-cancel removes
        // the notice when tapped, and it is ongoing only while connected.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setSmallIcon(connectState ? R.drawable.vpn_con_notify : R.drawable.vpn_notify_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(content)
                .setOngoing(connectState)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(PendingIntent.getActivity(context, 101, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(101, notification);
    }
}
