// Stand-in for Firebase Analytics (not served here): getInstance(Context) and logEvent(String, Bundle), which only keeps the event names in memory for tests.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final List<String> loggedEvents = new ArrayList<>();
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(name);
        }
    }

    /** For tests: the names logged so far, oldest first. */
    public static List<String> loggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    /** For tests: forgets the logged names. */
    public static void clearLoggedEvents() {
        synchronized (loggedEvents) {
            loggedEvents.clear();
        }
    }
}
