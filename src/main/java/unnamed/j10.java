package unnamed;

import android.view.View;

/** Base of targets bound to one view. */
public abstract class j10 {
    public final View view;

    public j10(View view) {
        this.view = view;
    }
}
