package unnamed;

import android.view.WindowInsets;

/**
 * uc0 implementation backed by a platform WindowInsets.Builder; each setter converts its tq with
 * d() and forwards it.
 */
public class InsetsBuilderApi29 extends uc0 {
    public final WindowInsets.Builder builder;

    public InsetsBuilderApi29() {
        this.builder = qc0.b();
    }

    @Override // unnamed.uc0
    public fd0 b() {
        // a() runs before build(); afterwards the this.b array is applied to the result.
        a();
        fd0 result = fd0.g(null, this.builder.build());
        tq[] insetsArray = this.b;
        result.a.o(insetsArray);
        return result;
    }

    @Override // unnamed.uc0
    public void d(tq insets) {
        qc0.f(this.builder, insets.d());
    }

    @Override // unnamed.uc0
    public void e(tq insets) {
        b0.v(this.builder, insets.d());
    }

    @Override // unnamed.uc0
    public void f(tq insets) {
        b0.z(this.builder, insets.d());
    }

    @Override // unnamed.uc0
    public void g(tq insets) {
        b0.m(this.builder, insets.d());
    }

    @Override // unnamed.uc0
    public void h(tq insets) {
        qc0.h(this.builder, insets.d());
    }

    public InsetsBuilderApi29(fd0 source) {
        super(source);
        WindowInsets windowInsets = source.f();
        // Starts from the source's platform insets when it has them; otherwise starts from an
        // empty builder.
        this.builder = windowInsets != null ? qc0.c(windowInsets) : qc0.b();
    }
}
