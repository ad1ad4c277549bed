/*
 * Stand-in for Firebase's FirebaseMessagingService (stubs/firebase, see README): the host hands
 * it tokens and messages. Only the members the app overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage message) { }

    @Override public IBinder onBind(Intent intent) { return null; }
}
