package unnamed;

/** Strategy for recording a suppressed throwable on a throwable. */
public abstract class ac0 {
    public abstract void b(Throwable throwable, Throwable suppressedThrowable);
}
