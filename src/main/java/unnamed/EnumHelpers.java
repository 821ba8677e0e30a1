/*
 * Maps the status codes 1 to 4 to their names. Equality and hashing use the int value itself.
 */
package unnamed;

/** Helpers for response status codes 1 OK, 2 TRANSIENT_ERROR, 3 FATAL_ERROR, 4 INVALID_PAYLOAD. */
public final class EnumHelpers {
    public static final String[] STATUS_NAMES = {"OK", "TRANSIENT_ERROR", "FATAL_ERROR", "INVALID_PAYLOAD"};

    public static boolean statusEquals(int a, int b) {
        return a == b;
    }

    public static int statusHashCode(int status) {
        return status;
    }

    public static String statusName(int status) {
        // The codes start at 1, so statusName(3) returns STATUS_NAMES[2], "FATAL_ERROR". Codes
        // below 1 or above 4 throw ArrayIndexOutOfBoundsException.
        return STATUS_NAMES[status - 1];
    }
}
