package unnamed;

/** Retry delays of one priority, in milliseconds. */
public final class DelaySettings {
    public long baseDelay;
    public long maxDelay;
}
