/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging), which no
 * registry here serves and whose servers are not reachable. subscribeToTopic writes the topic to
 * the log, keeps it and returns a completed Task (play-services-tasks); tests read the kept
 * topics with getSubscribedTopics() (not in the real library).
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";

    private static FirebaseMessaging instance;

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d(TAG, "subscribeToTopic: " + topic);
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /** Tópicos assinados até agora (só para testes). */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
