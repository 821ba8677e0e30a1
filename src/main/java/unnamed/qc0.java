package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;

/** WindowInsets.Builder calls (API 29). */
public final class qc0 {
    public static WindowInsets.Builder b() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder c(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void f(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void h(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
