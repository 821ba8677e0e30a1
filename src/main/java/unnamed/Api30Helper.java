package unnamed;

import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public final class Api30Helper {
    public static WindowInsetsAnimation createAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }
}
