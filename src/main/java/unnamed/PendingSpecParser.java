/*
 * Reads the head of the shared store's queue under the queue's lock without removing it, and turns
 * "<first>!<second>" into a PendingSpec, returning null otherwise.
 */
package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

public final class PendingSpecParser {

    public static WeakReference instance;

    public SharedStore store;

    public final synchronized PendingSpec peekSpec() {
        String specString;
        SharedStore queueStore = this.store;
        synchronized (queueStore.queue) {
            specString = queueStore.queue.peek();
        }
        PendingSpec spec = null;
        if (!TextUtils.isEmpty(specString)) {
            // Stored as "<first>!<second>"
            String[] parts = specString.split("!", -1);
            if (parts.length == 2) {
                spec = new PendingSpec(parts[0], parts[1]);
            }
        }
        return spec;
    }
    
}
