package unnamed;

import android.app.NotificationManager;
import android.view.inputmethod.InputMethodManager;

import net.galrevik.cityguide.CityGuide;

/**
 * Runnable posted with a delay: kind 2 clears the notifications of the NotificationManager target,
 * kind 3 asks the InputMethodManager target again for the soft keyboard on the map view.
 */
public final class DelayedAction implements Runnable {

    public final int kind;
    public final Object target;

    public DelayedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                ((NotificationManager) target).cancelAll();
                break;
            case 3:
                ((InputMethodManager) target).showSoftInput(CityGuide.mapView, 0);
                break;
        }
    }
}
