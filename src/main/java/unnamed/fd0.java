package unnamed;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

/** Window insets: the platform insets (null when empty) and the insets overridden per type. */
public final class fd0 {
    public final Impl a;

    public fd0(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    /** Wraps platform insets; view is the view they were dispatched to and is not needed here. */
    public static fd0 g(View view, WindowInsets insets) {
        return new fd0(insets);
    }

    public WindowInsets f() {
        return a.insets;
    }

    public static final class Impl {
        public final WindowInsets insets;
        public Insets[] overriddenInsets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public void o(Insets[] insets) {
            this.overriddenInsets = insets;
        }
    }
}
