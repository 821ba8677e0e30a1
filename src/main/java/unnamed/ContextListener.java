package unnamed;

import android.content.Context;

import net.galrevik.cityguide.CityGuide;

/** Run by BaseActivity in onCreate, when the context is available. */
public final class ContextListener {

    /** The CityGuide argument is ignored. */
    public ContextListener(CityGuide activity) {
    }

    public final void onContextAvailable(Context context) {
        // AppCompat installs its delegate here; CityGuide uses platform views only, so nothing is
        // installed.
    }
}
