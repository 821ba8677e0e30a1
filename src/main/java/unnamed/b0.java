package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;

/** WindowInsets.Builder gesture and tappable-element calls (API 29). */
public final class b0 {
    public static void v(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void z(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void m(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }
}
