// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, in the shape
// FBNotificator calls: getInstance(FirebaseApp) and tokenExecutor). No push server is
// reached: this installation's token is a random UUID made once and kept in private preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    // token requests run here, one at a time
    public final Executor tokenExecutor = executor;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance(FirebaseApp app) {
        return new FirebaseMessaging(app.getApplicationContext());
    }

    // Blocks on the preferences; called on tokenExecutor.
    public String blockingGetToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
