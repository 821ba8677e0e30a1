package unnamed;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/** Weak map key that compares its referent by identity. */
public final class pe0 extends WeakReference<Throwable> {
    public final int hash;

    public pe0(Throwable referent, ReferenceQueue<? super Throwable> queue) {
        super(referent, queue);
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
        return o instanceof pe0 && ((pe0) o).hash == hash && ((pe0) o).get() == get();
    }
}
