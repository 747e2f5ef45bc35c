/*
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations), whose servers
 * and project configuration can't be had here. The installation id is made on the device the
 * first time it is asked for and kept in SharedPreferences; only the members the app calls exist.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteren.osmobile.ApplicationContext;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {

    private static final String PREFERENCES_NAME = "FIREBASE_INSTALLATIONS";
    private static final String KEY_ID = "installation_id";

    private static FirebaseInstallations instance;

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations(ApplicationContext.getAppContext());
        }
        return instance;
    }

    /**
     * The same id on every call until the app data is cleared.
     */
    public synchronized Task<String> getId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return Tasks.forResult(id);
    }
}
