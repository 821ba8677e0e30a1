/*
 * Weakly held Throwable used as a concurrent-map key that matches only the very same object, by
 * its identity hash and by comparing referents by reference.
 */
package unnamed;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/** Weak map key that compares its referent by identity. */
public final class WeakIdentityKey extends WeakReference<Throwable> {
    public final int hash;

    public WeakIdentityKey(Throwable referent, ReferenceQueue<? super Throwable> queue) {
        super(referent, queue);
        // Taken now because get() turns null once the referent is collected, and the hash must not
        // change while the key is in a map.
        this.hash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        return o instanceof WeakIdentityKey && ((WeakIdentityKey) o).hash == hash && ((WeakIdentityKey) o).get() == get();
    }
}
