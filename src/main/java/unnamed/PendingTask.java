/*
 * Listeners added before complete() wait in a list; those added afterwards run at once, each
 * handed to its executor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/** A result (or failure) that arrives later; listeners run on their executor once it is there. */
public final class PendingTask {
    public String result;
    public Exception exception;
    private boolean complete;
    private final ArrayList<Runnable> waiting = new ArrayList<>();

    public void addListener(Executor executor, CompletionListener listener) {
        // The listener itself runs on executor, not on the adding or completing thread.
        Runnable call = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            // This check shares the lock with complete(), so a listener is either queued before
            // completion or run directly, never missed.
            if (!complete) {
                waiting.add(call);
                return;
            }
        }
        call.run();
    }

    public void complete(String result, Exception exception) {
        synchronized (this) {
            this.result = result;
            this.exception = exception;
            complete = true;
        }
        for (Runnable call : waiting) call.run();
    }
}
