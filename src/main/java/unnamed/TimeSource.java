package unnamed;

public interface TimeSource {
    /** Current time in milliseconds. */
    long getTime();
}
