/*
 * A TextView subclass built from a context alone, adding no behaviour.
 */
package unnamed;

import android.content.Context;
import android.widget.TextView;

/** A text label. */
public final class LabelView extends TextView {
    public LabelView(Context context) {
        super(context);
    }
}
