package unnamed;

import android.view.View;

/** Base of targets bound to one view. */
public abstract class ViewTarget {
    public final View view;

    public ViewTarget(View view) {
        this.view = view;
    }
}
