package unnamed;

import android.widget.TextView;

/**
 * Keeps the TextView as a typed field alongside the view passed to j10.
 */
public final class TextViewTarget extends j10 {
    public final TextView textView;

    public TextViewTarget(TextView textView) {
        super(textView);
        this.textView = textView;
    }
}
