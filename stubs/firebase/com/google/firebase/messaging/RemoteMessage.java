/*
 * Stand-in for Firebase's RemoteMessage (stubs/firebase, see README), read from the Bundle a
 * delivered message carries. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        if (!bundle.containsKey("gcm.notification.title") && !bundle.containsKey("gcm.notification.body"))
            return null;
        return new Notification(bundle.getString("gcm.notification.title"),
                bundle.getString("gcm.notification.body"));
    }

    /** The data payload: every key that is not one of the message's own. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("collapse_key") || key.equals("message_type")) continue;
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public static final class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
