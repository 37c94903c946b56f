// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a received data
// message. Tests make one with
//   new RemoteMessage.Builder(to).setData(map).setFrom("/topics/ALL").build()
// (setFrom exists only in this stand-in: the server sets "from", which is "/topics/<topic>"
// for a topic message or the sender's id for one sent to this device).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String to;
    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String to, String from, Map<String, String> data) {
        this.to = to;
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    /** The data payload; empty, never null, when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{to=" + to + ", from=" + from + ", data=" + data + "}";
    }

    public static class Builder {
        private final String to;
        private String from;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, from, data);
        }
    }
}
