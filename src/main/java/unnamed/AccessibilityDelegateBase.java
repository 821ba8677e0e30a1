/*
 * Forwards accessibility calls to one shared platform delegate, so a subclass that overrides a
 * method and calls super adds to the platform defaults.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/** Accessibility delegate whose defaults are the platform's own behaviour. */
public abstract class AccessibilityDelegateBase {
    public final View.AccessibilityDelegate platformDelegate = new View.AccessibilityDelegate();

    public void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper info) {
        // The platform delegate works on the platform node object, so the wrapper is unwrapped
        // here.
        platformDelegate.onInitializeAccessibilityNodeInfo(view, info.info);
    }

    public void onPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
        platformDelegate.onPopulateAccessibilityEvent(view, event);
    }
}
