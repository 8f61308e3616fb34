// Stand-in for Firebase Messaging's FirebaseMessagingService (the served firebase-messaging
// 24.x drags in ~25 Firebase/transport/Play artifacts and needs an initialised FirebaseApp,
// i.e. google-services config this app does not have; 23.x is not served). Only the members
// the app calls: a plain Service whose hooks receive messages and new tokens.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the registration token changes. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
