package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

/** Work run on the messaging executor; kind 6 gets the token and completes the source's task. */
public final class ExecutorTask implements Runnable {
    public final FirebaseMessaging messaging;
    public final TaskSource source;
    public final int kind;

    // the flag is not used by kind 6
    public ExecutorTask(FirebaseMessaging messaging, TaskSource source, int kind, boolean flag) {
        this.messaging = messaging;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                try {
                    source.task.complete(messaging.blockingGetToken(), null);
                } catch (Exception e) {
                    source.task.complete(null, e);
                }
                break;
            }
        }
    }
}
