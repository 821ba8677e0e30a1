package unnamed;

import androidx.coordinatorlayout.R;

public final class yz {
    /** CoordinatorLayout child attributes, in the index order CoordinatorLayoutParams reads. */
    public static final int[] b = {
            android.R.attr.layout_gravity,
            R.attr.layout_anchor,
            R.attr.layout_anchorGravity,
            R.attr.layout_behavior,
            R.attr.layout_dodgeInsetEdges,
            R.attr.layout_insetEdge,
            R.attr.layout_keyline};
}
