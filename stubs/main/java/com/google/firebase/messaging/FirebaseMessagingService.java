// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not served here).
// A plain Service: no messages arrive by themselves; onMessageReceived runs only when a test or
// the start hands a RemoteMessage in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
