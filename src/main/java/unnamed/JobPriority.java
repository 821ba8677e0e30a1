package unnamed;

/** A priority; SchedulerSettings keeps one DelaySettings per priority. */
public final class JobPriority {
}
