// Stand-in for Firebase Cloud Messaging: a received message read from its Bundle as the library does.
// String extras other than the reserved ones ("google.*", "gcm.*", "from", "message_type",
// "collapse_key") are the data payload; "gcm.n.e" = "1" (or "gcm.notification.e") marks a notification
// part whose title and body come from "gcm.n.title" and "gcm.n.body".
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String
                        && !key.startsWith("google.")
                        && !key.startsWith("gcm.")
                        && !key.equals("from")
                        && !key.equals("message_type")
                        && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }

    public Notification getNotification() {
        if (notification == null && "1".equals(notificationParam(bundle, "e"))) {
            notification = new Notification(notificationParam(bundle, "title"), notificationParam(bundle, "body"));
        }
        return notification;
    }

    static String notificationParam(Bundle bundle, String name) {
        String value = bundle.getString("gcm.n." + name);
        if (value == null) {
            value = bundle.getString("gcm.notification." + name);
        }
        return value;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
