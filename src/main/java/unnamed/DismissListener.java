package unnamed;

import android.content.DialogInterface;

import net.galrevik.cityguide.CityGuide;

/**
 * Kind 0: the input dialog is gone. Unsent keys are dropped; when the user closed it (back key or
 * a tap outside), the engine gets escape.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final CityGuide activity;

    public DismissListener(int kind, CityGuide activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                activity.inputDialog = null;
                CityGuide.clearQueues();
                if (((InputDialog) dialog).canceled) {
                    CityGuide.enqueueSystemMessage(activity, CityGuide.speechBuffer, CityGuide.speechCursor, 3);
                }
                return;
        }
    }
}
