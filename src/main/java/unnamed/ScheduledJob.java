package unnamed;

/** Job together with its trigger and priority. */
public final class ScheduledJob {
    public final JobInfo job;
    public final JobTrigger trigger;
    public final int priority;

    /**
     * Stores the three values as given; priority is not range-checked.
     */
    public ScheduledJob(JobInfo job, JobTrigger trigger, int priority) {
        this.job = job;
        this.trigger = trigger;
        this.priority = priority;
    }
}
