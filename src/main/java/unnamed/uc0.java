package unnamed;

import androidx.core.graphics.Insets;

/**
 * Insets builder. Setters: d system window, e system gestures, f mandatory system gestures,
 * g tappable element, h stable insets.
 */
public abstract class uc0 {
    public final fd0 source;
    /** Insets per setter in the order d, e, f, g, h; null entries are left unset. */
    public Insets[] b;

    public uc0() {
        this(new fd0(null));
    }

    public uc0(fd0 source) {
        this.source = source;
    }

    /** Passes each entry of b to its setter. */
    public final void a() {
        if (b != null) {
            if (b[0] != null) d(b[0]);
            if (b[1] != null) e(b[1]);
            if (b[2] != null) f(b[2]);
            if (b[3] != null) g(b[3]);
            if (b[4] != null) h(b[4]);
        }
    }

    public fd0 b() {
        a();
        return source;
    }

    public abstract void d(Insets insets);

    public abstract void e(Insets insets);

    public abstract void f(Insets insets);

    public abstract void g(Insets insets);

    public abstract void h(Insets insets);
}
