/*
 * Stand-in for Firebase Crashlytics (a crash-report service). The served 18.4.3 needs
 * firebase-sessions and its DataStore chain at start-up, and has no service to report to here.
 * Keeps the log lines and the recorded exceptions in memory and writes them to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.add(message);
        Log.i("Crashlytics", message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.e("Crashlytics", "recorded", throwable);
    }
}
