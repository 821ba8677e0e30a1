package unnamed;

import android.view.ViewTreeObserver;

import net.galrevik.cityguide.CityGuide;

/**
 * Kind 3 follows the map view's size (rotation, window or inset changes) into viewX/viewY.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;

    public LayoutListener(int kind, CityGuide activity) {
        this.kind = kind;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 3:
                MapSurfaceView view = CityGuide.mapView;
                view.setSize(view.getWidth(), view.getHeight());
                return;
        }
    }
}
