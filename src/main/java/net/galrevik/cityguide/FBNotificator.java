/*
 * Receives Firebase push messages and token updates for the app. Incoming messages are reduced to
 * a title and body and shown through CityGuide.showNotification, while new tokens are handed to
 * the CityGuide activity as an intent extra. requestToken starts a token fetch on the messaging
 * executor and attaches a completion listener to the resulting task.
 */
package net.galrevik.cityguide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

import unnamed.AppProvider;
import unnamed.CallbackExecutors;
import unnamed.CompletionListener;
import unnamed.ContextRunnable;
import unnamed.ExecutorTask;
import unnamed.NotificationBundle;
import unnamed.PushMessage;
import unnamed.PushNotification;
import unnamed.TaskSource;

public class FBNotificator extends FirebaseMessagingService
{
    public static final int initialValue = 0;

    public static void requestToken() {
        FirebaseMessaging fb;
        synchronized (FirebaseMessaging.class) {
            fb = FirebaseMessaging.getInstance(AppProvider.getDefaultApp());
        }
        // run the token request on the messaging executor and listen for its result
        TaskSource tokenSource = new TaskSource();
        fb.tokenExecutor.execute(new ExecutorTask(fb, tokenSource, 6, false));
        tokenSource.task.addListener(CallbackExecutors.DEFAULT, new CompletionListener(7));
    }

    /**
     * Called when message is received.
     */
    @Override
    public final void onMessageReceived(PushMessage message) {
        try {
            String FBTitle = null;
            String FBBody = null;
            Bundle FBData = message.data;
            // When the message has no notification part but its data bundle qualifies as one, a
            // notification is built from that bundle and stored back on the message.
            if (message.notification == null && NotificationBundle.isNotification(FBData)) {
                message.notification = new PushNotification(new NotificationBundle(FBData));
            }
            PushNotification FBNotification = message.notification;
            if (FBNotification != null) {
                FBTitle = FBNotification.title;
                FBBody = FBNotification.body;
            }
            Map<String, String> data = message.getData();
            // The title falls back from the notification to the data "title" entry and then to an
            // empty string. A data "taxiorder" value replaces any notification body, so body "x"
            // with taxiorder "y" shows "y"; with neither present, nothing is shown.
            if (FBTitle == null) FBTitle = data.get("title");
            if (FBTitle == null) FBTitle = "";
            String val = data.get("taxiorder");
            if (val != null) FBBody = val;
            if (FBBody != null) CityGuide.showNotification(this, 0, FBTitle, FBBody);
        }
        catch (Exception e) {
            final String errorMessage = e.getLocalizedMessage();
            // The error message goes to a runnable posted on the main looper, so that work runs on
            // the UI thread rather than on the messaging thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new ContextRunnable(this, 5, errorMessage));
        }
    }

    @Override
    public final void onNewToken(String token) {
        try {
            Intent appIntent = new Intent(this, CityGuide.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context; SINGLE_TOP lets a CityGuide already on top receive the token as a new
            // intent instead of being opened a second time.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("FBNotificatorToken", token);
            this.startActivity(appIntent);
        }
        catch (Exception e) {
            // ignore
        }
    }
}
