package unnamed;

/** Trace state read before a traced section; 0 until set. */
public final class u70 {
    public static int a;
}
