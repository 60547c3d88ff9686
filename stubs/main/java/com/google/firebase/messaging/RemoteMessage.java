// Stand-in for Firebase Cloud Messaging's RemoteMessage, with the obfuscated member names the
// code calls: a() = data, b() = message type, c() = notification; Notification.a() = body.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String type;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String type) {
        this(data, type, null);
    }

    public RemoteMessage(Map<String, String> data, String type, Notification notification) {
        this.data = data != null ? data : new HashMap<String, String>();
        this.type = type;
        this.notification = notification;
    }

    public Map<String, String> a() {
        return data;
    }

    public String b() {
        return type;
    }

    public Notification c() {
        return notification;
    }

    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String a() {
            return body;
        }
    }
}
