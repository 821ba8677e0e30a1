package unnamed;

import android.app.Dialog;
import android.content.Context;

import net.galrevik.cityguide.CityGuide;

/**
 * The wait spinner. Dismissing it clears waitDialogPending, so showWaitDialog(true) shows it again.
 */
public final class WaitDialog extends Dialog {
    public WaitDialog(Context context) {
        super(context);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        CityGuide.waitDialogPending = false;
    }
}
