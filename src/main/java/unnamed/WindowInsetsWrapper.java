package unnamed;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

/** Window insets: the platform insets (null when empty) and the insets overridden per type. */
public final class WindowInsetsWrapper {
    public final Impl impl;

    public WindowInsetsWrapper(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    /** Wraps platform insets; view is the view they were dispatched to and is not needed here. */
    public static WindowInsetsWrapper wrap(View view, WindowInsets insets) {
        return new WindowInsetsWrapper(insets);
    }

    public WindowInsets toWindowInsets() {
        return impl.insets;
    }

    public static final class Impl {
        public final WindowInsets insets;
        public Insets[] overriddenInsets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public void setOverriddenInsets(Insets[] insets) {
            this.overriddenInsets = insets;
        }
    }
}
