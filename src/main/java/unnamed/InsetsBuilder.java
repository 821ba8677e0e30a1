package unnamed;

import androidx.core.graphics.Insets;

/** Insets builder with a setter per inset type. */
public abstract class InsetsBuilder {
    public final WindowInsetsWrapper source;
    /**
     * Insets per type, in the order system window, system gestures, mandatory system gestures,
     * tappable element, stable; null entries are left unset.
     */
    public Insets[] insetsByType;

    public InsetsBuilder() {
        this(new WindowInsetsWrapper(null));
    }

    public InsetsBuilder(WindowInsetsWrapper source) {
        this.source = source;
    }

    /** Passes each entry of insetsByType to its setter. */
    public final void applyInsetTypes() {
        if (insetsByType != null) {
            if (insetsByType[0] != null) setSystemWindowInsets(insetsByType[0]);
            if (insetsByType[1] != null) setSystemGestureInsets(insetsByType[1]);
            if (insetsByType[2] != null) setMandatorySystemGestureInsets(insetsByType[2]);
            if (insetsByType[3] != null) setTappableElementInsets(insetsByType[3]);
            if (insetsByType[4] != null) setStableInsets(insetsByType[4]);
        }
    }

    public WindowInsetsWrapper build() {
        applyInsetTypes();
        return source;
    }

    public abstract void setSystemWindowInsets(Insets insets);

    public abstract void setSystemGestureInsets(Insets insets);

    public abstract void setMandatorySystemGestureInsets(Insets insets);

    public abstract void setTappableElementInsets(Insets insets);

    public abstract void setStableInsets(Insets insets);
}
