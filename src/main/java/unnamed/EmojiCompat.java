package unnamed;

/** The process-wide emoji loader (instance, null until set): get() returns it, load() runs it. */
public final class EmojiCompat {
    public static EmojiCompat instance;

    public final Runnable loader;

    public EmojiCompat(Runnable loader) {
        this.loader = loader;
    }

    public static EmojiCompat get() {
        return instance;
    }

    public void load() {
        loader.run();
    }
}
