/*
 * Handles a finished PendingTask. For kind 7, it sends the new push token to CityGuide by starting
 * the activity with the token as an extra.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.galrevik.cityguide.CityGuide;

/** Called when a PendingTask completes; kind 7 takes the push token. */
public final class CompletionListener {
    public final int kind;

    public CompletionListener(int kind) {
        this.kind = kind;
    }

    public void onComplete(PendingTask task) {
        // Kinds other than 7 do nothing.
        switch (kind) {
            case 7: {
                // A failed task has no token, so it is only logged.
                if (task.exception != null) {
                    Log.w("FBNotificator", "Token request failed", task.exception);
                    return;
                }
                // handed on as FBNotificator.onNewToken does
                Context context = AppProvider.getDefaultApp().getApplicationContext();
                Intent appIntent = new Intent(context, CityGuide.class);
                // With SINGLE_TOP, a CityGuide already on top receives the token through
                // onNewIntent instead of a second instance being started.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.putExtra("FBNotificatorToken", task.result);
                context.startActivity(appIntent);
                break;
            }
        }
    }
}
