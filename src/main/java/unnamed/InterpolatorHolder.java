package unnamed;

import android.os.Build;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

/** Picks the platform implementation on API 30 and newer, the compat one otherwise. */
public final class InterpolatorHolder {
  public AnimationImpl impl;

  /**
   * The choice is made once per holder; both implementations receive the same type mask,
   * interpolator and duration.
   */
  public InterpolatorHolder(int typeMask, Interpolator interpolator, long durationMs) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      impl = new PlatformAnimationImpl(new WindowInsetsAnimation(typeMask, interpolator, durationMs));
    } else {
      impl = new CompatAnimationImpl(typeMask, interpolator, durationMs);
    }
  }
}
