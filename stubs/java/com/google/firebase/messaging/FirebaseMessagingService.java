// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): a
// plain android.app.Service with the two callbacks the app overrides. No server delivers
// anything here; a test creates the service and calls onMessageReceived / onNewToken itself
// (the real library calls them off the main thread).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
