/*
 * Pairs a clock with a per-priority map of DelaySettings and computes retry delays from them;
 * equality and hashing use both fields.
 */
package unnamed;

import java.util.HashMap;

public final class SchedulerSettings {

    public final TimeSource clock;

    public final HashMap values;

    public SchedulerSettings(TimeSource clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    /**
     * The delay is 3^(attempt-1) × baseDelay × factor, raised to at least minTimestamp minus now,
     * then capped at maxDelay. Example with baseDelay 1000 and attempt 3: factor = ln 10000 / ln
     * 2000 ≈ 1.21, giving about 10905. Attempt 1 takes ln 0 = -∞, so factor is 1 and the delay is
     * 1000.
     */
    public final long computeNextCallTime(JobPriority priority, long minTimestamp, int attemptNumber) {
        long minDelay = minTimestamp - this.clock.getTime();
        DelaySettings settings = (DelaySettings) this.values.get(priority);
        long baseDelay = settings.baseDelay;
        int exponent = attemptNumber - 1;
        long logBase = baseDelay > 1L ? baseDelay : 2L;
        double factor = Math.max(1.0, Math.log(10000.0) / Math.log(logBase * exponent));
        return Math.min(Math.max((long) (Math.pow(3.0, exponent) * baseDelay * factor), minDelay), settings.maxDelay);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof SchedulerSettings) {
            SchedulerSettings other = (SchedulerSettings) o;
            return clock.equals(other.clock) && values.equals(other.values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = (clock.hashCode() ^ 0xf4243) * 1000003;
        return values.hashCode() ^ hash;
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + clock + ", values=" + values + "}";
    }

}
