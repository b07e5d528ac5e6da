/* Stand-in for Firebase (not served here): no server; it keeps what the app sends in memory. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The token is made once per process; subscribed topics are listed. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * A random UUID per process, not a token issued by the messaging service.
     */
    private final String token = UUID.randomUUID().toString();
    public final List<String> subscribedTopics = new ArrayList<>();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return Tasks.forResult(token); }

    public Task<Void> subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
        return Tasks.forResult(null);
    }
}
