// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): there is no server, so
// the token is made on the device: a random UUID created the first time it is asked for and
// kept in the app's own SharedPreferences file "firebase_iid_standin" (key "token"), so it
// stays the same across starts until the app's data is cleared. A test can write that key
// first to choose the token. The application Context is taken from the running process
// (android.app.ActivityThread.currentApplication(), read by reflection), since getInstance()
// takes none; without one, getInstanceId() fails and getToken() throws IllegalStateException.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    public static final String PREFS_NAME = "firebase_iid_standin";
    public static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            return Tasks.forResult(new InstanceIdResult(getToken()));
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized String getToken() {
        SharedPreferences prefs = application().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static Context application() {
        Object app = null;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // handled below as "no application"
        }
        if (app == null)
            throw new IllegalStateException("No Application in this process to keep the token in");
        return (Context) app;
    }
}
