package unnamed;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved-state registry (in the role of androidx SavedStateRegistry). It is its own controller:
 * BaseActivity holds it as savedStateController, and registry gives it back.
 */
public final class StateRegistry {

    public final StateRegistry registry = this;
    private final HashMap<String, StateProvider> providers = new HashMap<>();

    public final void registerProvider(String key, StateProvider provider) {
        if (providers.containsKey(key)) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
        providers.put(key, provider);
    }

    /** Puts each provider's state into outState under its key. */
    public final void saveState(Bundle outState) {
        for (Map.Entry<String, StateProvider> entry : providers.entrySet()) {
            outState.putBundle(entry.getKey(), entry.getValue().saveState());
        }
    }
}
