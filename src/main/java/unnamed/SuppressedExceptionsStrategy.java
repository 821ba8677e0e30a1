/*
 * Records suppressed throwables per throwable in a map keyed by weak references. Before each add,
 * entries whose keys were enqueued on the reference queue are removed. The throwable's list is
 * then found or created, and the suppressed throwable is appended to it. Passing the same object
 * as both arguments throws IllegalArgumentException.
 */
package unnamed;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public final class SuppressedExceptionsStrategy extends SuppressionStrategy {
    public final WeakIdentityMap weakMap = new WeakIdentityMap(16);

    @Override // unnamed.SuppressionStrategy
    public final void addSuppressed(Throwable throwable, Throwable suppressedThrowable) {
        if (suppressedThrowable == throwable) {
            throw new IllegalArgumentException("Self suppression is not allowed.", suppressedThrowable);
        }
        WeakIdentityMap map = this.weakMap;
        ConcurrentHashMap concurrentHashMap = map.map;
        ReferenceQueue referenceQueue = map.queue;
        while (true) {
            Reference reference = referenceQueue.poll();
            if (reference == null) {
                break;
            } else {
                concurrentHashMap.remove(reference);
            }
        }
        // The lookup key has no queue, so only a stored key is registered. putIfAbsent makes every
        // caller use the list that was stored first.
        List list = (List) concurrentHashMap.get(new WeakIdentityKey(throwable, null));
        if (list == null) {
            list = new Vector(2);
            List existing = (List) concurrentHashMap.putIfAbsent(new WeakIdentityKey(throwable, referenceQueue), list);
            if (existing != null) {
                list = existing;
            }
        }
        list.add(suppressedThrowable);
    }
}
