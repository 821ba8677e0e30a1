package unnamed;

import android.view.View;

/** Two label views; the primary one is used when visible. */
public final class LabelGroup {
    public View primaryView;
    public View secondaryView;
}
