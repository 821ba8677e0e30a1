package unnamed;

import android.widget.TextView;

/**
 * Keeps the TextView as a typed field alongside the view passed to ViewTarget.
 */
public final class TextViewTarget extends ViewTarget {
    public final TextView textView;

    public TextViewTarget(TextView textView) {
        super(textView);
        this.textView = textView;
    }
}
