package unnamed;

/** The process-wide loader (k, null until set): a() returns it and c() runs its load. */
public final class tj {
    public static tj k;

    public final Runnable loader;

    public tj(Runnable loader) {
        this.loader = loader;
    }

    public static tj a() {
        return k;
    }

    public void c() {
        loader.run();
    }
}
