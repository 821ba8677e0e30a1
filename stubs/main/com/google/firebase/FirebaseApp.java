// Stand-in for com.google.firebase.FirebaseApp (firebase-common, not on the class path): only the
// application context that FirebaseMessaging keeps its token in.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp(context);
    }

    public Context getApplicationContext() {
        return context;
    }
}
