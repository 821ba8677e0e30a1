package unnamed;

public final class yk {
    /** Maps the decoder's text modes 1..6 to switch indices 0..5. */
    public static int m(int mode) {
        return mode - 1;
    }
}
