package unnamed;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;

/** Concurrent map with weak identity keys (pe0) and the queue that reports cleared keys. */
public final class uv {
    public final ConcurrentHashMap g;
    public final ReferenceQueue h = new ReferenceQueue();

    public uv(int initialCapacity) {
        this.g = new ConcurrentHashMap(initialCapacity);
    }
}
