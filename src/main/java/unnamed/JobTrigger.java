package unnamed;

/** What starts a ScheduledJob. */
public final class JobTrigger {
}
