package unnamed;

import net.galrevik.cityguide.CityGuide;

/** Writer of CityGuide.resumed: BaseActivity reports resume (true) and pause (false). */
public final class ActivityObserver {

    /** The CityGuide argument is ignored: resumed is static. */
    public ActivityObserver(CityGuide activity) {
    }

    public final void onStateChanged(boolean resumed) {
        CityGuide.resumed = resumed;
    }
}
