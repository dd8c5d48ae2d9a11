/*
 * Stand-in for Firebase Crashlytics, which is not served here. It keeps the logged lines in
 * memory as the crash log that a report would carry; nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<String> lines = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void log(String message) {
        lines.add(message);
    }
}
