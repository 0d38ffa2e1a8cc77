/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The served 22.0.0 gets its token
 * through Google Play services and the Firebase Installations server, neither of which exists under
 * Robolectric, so its token task never succeeds. Here the token is made locally once and kept in the
 * app's preferences (a new one only after the app's data is cleared); the topics subscribed are kept.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String TOKEN = "token";
    private static final String TOPICS = "topics";

    private static FirebaseMessaging instance;
    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** As the real one: throws IllegalStateException while FirebaseApp is not initialised. */
    public static synchronized FirebaseMessaging getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) instance = new FirebaseMessaging(context);
        return instance;
    }

    public Task<String> getToken() {
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new LinkedHashSet<>(prefs.getStringSet(TOPICS, new LinkedHashSet<>()));
        topics.add(topic);
        prefs.edit().putStringSet(TOPICS, topics).apply();
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = new LinkedHashSet<>(prefs.getStringSet(TOPICS, new LinkedHashSet<>()));
        topics.remove(topic);
        prefs.edit().putStringSet(TOPICS, topics).apply();
        return Tasks.forResult(null);
    }
}
