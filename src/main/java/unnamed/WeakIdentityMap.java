package unnamed;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;

/** Concurrent map with weak identity keys (WeakIdentityKey) and the queue reporting cleared keys. */
public final class WeakIdentityMap {
    public final ConcurrentHashMap map;
    public final ReferenceQueue queue = new ReferenceQueue();

    public WeakIdentityMap(int initialCapacity) {
        this.map = new ConcurrentHashMap(initialCapacity);
    }
}
