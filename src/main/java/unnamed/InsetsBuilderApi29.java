package unnamed;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

/**
 * uc0 implementation backed by a platform WindowInsets.Builder; each setter converts its insets
 * to platform insets and forwards them.
 */
public class InsetsBuilderApi29 extends uc0 {
    public final WindowInsets.Builder builder;

    public InsetsBuilderApi29() {
        this.builder = new WindowInsets.Builder();
    }

    @Override // unnamed.uc0
    public fd0 b() {
        // a() runs before build(); afterwards the this.b array is applied to the result.
        a();
        fd0 result = fd0.g(null, this.builder.build());
        Insets[] insetsArray = this.b;
        result.a.o(insetsArray);
        return result;
    }

    @Override // unnamed.uc0
    public void d(Insets insets) {
        this.builder.setSystemWindowInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.uc0
    public void e(Insets insets) {
        this.builder.setSystemGestureInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.uc0
    public void f(Insets insets) {
        this.builder.setMandatorySystemGestureInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.uc0
    public void g(Insets insets) {
        this.builder.setTappableElementInsets(insets.toPlatformInsets());
    }

    @Override // unnamed.uc0
    public void h(Insets insets) {
        this.builder.setStableInsets(insets.toPlatformInsets());
    }

    public InsetsBuilderApi29(fd0 source) {
        super(source);
        WindowInsets windowInsets = source.f();
        // Starts from the source's platform insets when it has them; otherwise starts from an
        // empty builder.
        this.builder = windowInsets != null ? new WindowInsets.Builder(windowInsets) : new WindowInsets.Builder();
    }
}
