package unnamed;

/** The producer side of a task: whoever holds it completes task. */
public final class TaskSource {
    public final PendingTask task = new PendingTask();
}
