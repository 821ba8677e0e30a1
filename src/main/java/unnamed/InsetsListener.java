package unnamed;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Kind 1 keeps the content root clear of the system bars and the display cutout (edge-to-edge
 * from target SDK 35) by padding it.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final View view;

    public InsetsListener(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        switch (kind) {
            case 1:
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsetsCompat.CONSUMED;
        }
        return insets;
    }
}
