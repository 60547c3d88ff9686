// Stand-in for Firebase's FirebaseInstanceIdService (Firebase is not served here): a plain
// Service; onTokenRefresh runs only when something calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
