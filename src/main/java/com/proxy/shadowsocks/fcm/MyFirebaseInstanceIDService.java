/*
 * Receives Firebase instance ID token refreshes and only defers to the base class behavior.
 */
package com.proxy.shadowsocks.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
