/*
 * Receives Firebase Cloud Messaging messages and hands each one to the base service's default
 * handling without reading its content.
 */
package com.proxy.shadowsocks.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
