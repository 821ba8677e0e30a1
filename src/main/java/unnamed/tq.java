package unnamed;

import android.graphics.Insets;

/** Left, top, right and bottom insets in pixels. */
public final class tq {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public tq(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Insets d() {
        return Insets.of(left, top, right, bottom);
    }
}
