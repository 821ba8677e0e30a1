package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Activity base in the role of androidx ComponentActivity: a saved-state registry, listeners run
 * once the context is available (onCreate), and observers told of resume and pause. The activity
 * is its own lifecycle registry.
 */
public class BaseActivity extends Activity {

    public final StateRegistry savedStateController = new StateRegistry();
    private final ArrayList<ContextListener> contextListeners = new ArrayList<>();
    private final ArrayList<ActivityObserver> observers = new ArrayList<>();

    public final void addContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    public final BaseActivity getLifecycleRegistry() {
        return this;
    }

    public final void addObserver(ActivityObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (ContextListener listener : contextListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityObserver observer : observers) {
            observer.onStateChanged(true);
        }
    }

    @Override
    protected void onPause() {
        for (ActivityObserver observer : observers) {
            observer.onStateChanged(false);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedStateController.saveState(outState);
    }
}
