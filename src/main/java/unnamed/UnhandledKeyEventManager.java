/*
 * Searches the view tree for a view carrying unhandled-key listeners, holding the focused view and
 * the tracked views only weakly so they can be collected.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.geophone.ecdis.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyEventManager {
    public WeakReference focusedView;

    public SparseArray keyListenersByViewId;

    /**
     * A weak set of Views which have listeners, so that only those branches of the View hierarchy
     * are inspected.
     */
    public WeakHashMap viewsWithListeners;

    public static final ArrayList instances = new ArrayList();

    public final View findUnhandledKeyTarget(View view) {
        // A view absent from viewsWithListeners, or a null set, ends the search for its whole
        // subtree with null.
        if (viewsWithListeners != null && viewsWithListeners.containsKey(view)) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are tried from the highest index down, and each child's subtree comes
                // before the parent's own tagged listeners, so the deepest registered view is
                // reached first.
                for (int i = group.getChildCount() - 1; i >= 0; --i) {
                    View unhandledKeyTarget = findUnhandledKeyTarget(group.getChildAt(i));
                    if (unhandledKeyTarget != null) {
                        return unhandledKeyTarget;
                    }
                }
            }

            ArrayList listeners = (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
            if (listeners != null) {
                int i = listeners.size() - 1;
                if (i >= 0) {
                    listeners.get(i).getClass();
                    Errors.fail();
                }
            }
        }
        return null;
    }
}
