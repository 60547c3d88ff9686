// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served here): the data
// map, message type and notification (with its body) that the code reads.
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

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageType() {
        return type;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
