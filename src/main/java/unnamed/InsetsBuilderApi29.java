package unnamed;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

/**
 * InsetsBuilder implementation backed by a platform WindowInsets.Builder; each setter converts its
 * insets to platform insets and forwards them.
 */
public class InsetsBuilderApi29 extends InsetsBuilder {
    public final WindowInsets.Builder builder;

    public InsetsBuilderApi29() {
        this.builder = new WindowInsets.Builder();
    }

    @Override // unnamed.InsetsBuilder
    public WindowInsetsWrapper build() {
        // applyInsetTypes() runs before the platform build(); afterwards insetsByType is applied to
        // the result.
        applyInsetTypes();
        WindowInsetsWrapper result = WindowInsetsWrapper.wrap(null, this.builder.build());
        result.impl.setOverriddenInsets(this.insetsByType);
        return result;
    }

    @Override // unnamed.InsetsBuilder
    public void setSystemWindowInsets(Insets insets) {
        this.builder.setSystemWindowInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.InsetsBuilder
    public void setSystemGestureInsets(Insets insets) {
        this.builder.setSystemGestureInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.InsetsBuilder
    public void setMandatorySystemGestureInsets(Insets insets) {
        this.builder.setMandatorySystemGestureInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.InsetsBuilder
    public void setTappableElementInsets(Insets insets) {
        this.builder.setTappableElementInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.InsetsBuilder
    public void setStableInsets(Insets insets) {
        this.builder.setStableInsets(insets.toPlatformInsets());
    }

    public InsetsBuilderApi29(WindowInsetsWrapper source) {
        super(source);
        WindowInsets windowInsets = source.toWindowInsets();
        // Starts from the source's platform insets when it has them; otherwise starts from an
        // empty builder.
        this.builder = windowInsets != null ? new WindowInsets.Builder(windowInsets) : new WindowInsets.Builder();
    }
}
