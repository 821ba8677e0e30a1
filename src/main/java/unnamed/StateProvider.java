package unnamed;

import android.os.Bundle;

import net.galrevik.cityguide.CityGuide;

/** Saved state of the "androidx:appcompat" key. */
public final class StateProvider {

    /** The CityGuide argument is ignored: CityGuide has no AppCompat delegate whose state to keep. */
    public StateProvider(CityGuide activity) {
    }

    /** With no delegate the state is an empty Bundle. */
    public final Bundle saveState() {
        return new Bundle();
    }
}
