/*
 * Holds the fixed settings of one insets animation: which inset types it covers, its easing curve
 * and its length.
 */
package unnamed;

import android.view.animation.Interpolator;

public final class CompatAnimationImpl extends AnimationImpl {
    public final int typeMask;
    public final Interpolator interpolator;
    public final long durationMillis;

    public CompatAnimationImpl(int typeMask, Interpolator interpolator, long durationMillis) {
        this.typeMask = typeMask;
        this.interpolator = interpolator;
        this.durationMillis = durationMillis;
    }
}
