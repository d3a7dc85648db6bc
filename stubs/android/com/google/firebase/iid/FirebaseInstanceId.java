// Stand-in for Firebase's FirebaseInstanceId: the push service's host can't be had here (only
// AndroidX versions are served). The token is made on this device once (random UUID based) and
// kept in the app's SharedPreferences "com.google.firebase.iid", key "token", so it stays the same.
package com.google.firebase.iid;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // the application of this process, as the real library takes it from its own init
        SharedPreferences prefs = AppGlobals.getInitialApplication()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "device-" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
