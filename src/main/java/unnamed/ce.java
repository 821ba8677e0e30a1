package unnamed;

import android.app.Activity;

public final class ce {
    /** Runs the activity's own back behaviour. */
    public static void f(Activity activity) {
        activity.onBackPressed();
    }
}
