package unnamed;

public final class Errors {
    /** Marks a call that cannot be made: always throws. */
    public static void fail() {
        throw new IllegalStateException();
    }
}
