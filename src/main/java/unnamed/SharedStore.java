package unnamed;

import java.util.ArrayDeque;

/** Queue of stored "<first>!<second>" spec strings; users lock the deque itself. */
public final class SharedStore {
    public final ArrayDeque<String> queue = new ArrayDeque<>();
}
