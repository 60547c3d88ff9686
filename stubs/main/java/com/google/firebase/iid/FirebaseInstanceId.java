// Stand-in for Firebase's FirebaseInstanceId (Firebase is not served here): the token is made
// once per process (a random UUID) and kept until deleteInstanceId; then the next getToken makes a
// new one, and (as with Firebase) the host calls the service's onTokenRefresh.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }
}
