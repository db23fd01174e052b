// Stand-in for Firebase Cloud Messaging's service: Firebase is served by no registry here.
// The host (Robolectric in the tests) creates the service and calls its hooks, as Firebase does on a phone.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
