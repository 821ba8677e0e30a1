package unnamed;

public final class NullChecks {
    /** Throws a NullPointerException with the given message. */
    public static void reportNull(String message) {
        throw new NullPointerException(message);
    }
}
