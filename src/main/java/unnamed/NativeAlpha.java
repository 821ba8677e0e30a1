package unnamed;

import android.view.View;

/** The view's transition alpha (public since API 29). */
public final class NativeAlpha {
    public static float get(View view) {
        return view.getTransitionAlpha();
    }

    public static void set(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }
}
