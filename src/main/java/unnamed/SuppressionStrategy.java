package unnamed;

/** Strategy for recording a suppressed throwable on a throwable. */
public abstract class SuppressionStrategy {
    public abstract void addSuppressed(Throwable throwable, Throwable suppressedThrowable);
}
