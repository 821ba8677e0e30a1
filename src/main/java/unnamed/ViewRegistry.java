package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;

import java.util.WeakHashMap;

/** Views given an insets listener by ViewInsetsCompat, weakly held. */
public final class ViewRegistry {

    public static final WeakHashMap<View, OnApplyWindowInsetsListener> views = new WeakHashMap<>();
}
