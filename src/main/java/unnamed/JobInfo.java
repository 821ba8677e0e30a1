package unnamed;

/** The job a ScheduledJob runs. */
public final class JobInfo {
}
