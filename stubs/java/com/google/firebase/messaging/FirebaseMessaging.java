// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): there is no
// server, so a topic subscription is only remembered in this process. subscribeToTopic and
// unsubscribeFromTopic always succeed; getSubscribedTopics() lets tests read the set.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        TOPICS.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        TOPICS.remove(topic);
        return Tasks.forResult(null);
    }

    /** For tests: a copy of the topics subscribed in this process. */
    public static Set<String> getSubscribedTopics() {
        synchronized (TOPICS) {
            return new LinkedHashSet<>(TOPICS);
        }
    }
}
