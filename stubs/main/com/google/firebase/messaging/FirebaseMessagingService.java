// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, in the
// shape FBNotificator overrides: onMessageReceived(PushMessage) and onNewToken). The service is
// started with the intent of the push client: action NEW_TOKEN with the "token" extra, or a push
// whose extras are the message bundle. Both are handled off the main thread, one at a time.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.PushMessage;

public abstract class FirebaseMessagingService extends Service {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public abstract void onMessageReceived(PushMessage message);

    public abstract void onNewToken(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else {
                onMessageReceived(new PushMessage(intent.getExtras()));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
