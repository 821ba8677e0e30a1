package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

public final class ViewInsetsCompat {

    /** Sets the listener and records the view in ViewRegistry. */
    public static void setInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        ViewRegistry.views.put(view, listener);
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
    }
}
