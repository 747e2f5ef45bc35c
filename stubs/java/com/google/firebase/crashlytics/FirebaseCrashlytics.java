/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), whose servers and
 * project configuration can't be had here. Reports go to android.util.Log under the tag
 * "Crashlytics"; only the members the app calls exist.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";

    private static FirebaseCrashlytics instance;

    private String userId = "";

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "user:" + userId, throwable);
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
