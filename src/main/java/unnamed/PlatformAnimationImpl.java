/*
 * Holds a platform WindowInsetsAnimation as an AnimationImpl, adding only that field.
 */
package unnamed;

import android.view.WindowInsetsAnimation;

public final class PlatformAnimationImpl extends AnimationImpl {
    public final WindowInsetsAnimation animation;

    public PlatformAnimationImpl(WindowInsetsAnimation animation) {
        this.animation = animation;
    }
}
