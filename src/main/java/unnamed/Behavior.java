package unnamed;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the behaviours named by layout_behavior; subclasses need a public (Context, AttributeSet)
 * constructor.
 */
public abstract class Behavior {
    public Behavior(Context context, AttributeSet attributeSet) {
    }

    /** Called once the behaviour is attached to its layout params; nothing to do by default. */
    public void onAttachedToLayoutParams(CoordinatorLayoutParams params) {
    }
}
