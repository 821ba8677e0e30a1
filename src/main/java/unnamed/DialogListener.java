package unnamed;

import android.content.DialogInterface;

import net.galrevik.cityguide.CityGuide;

/**
 * Button of a CityGuide dialog: kind 0 is Exit of the fatal-error dialog, kind 1 OK of the
 * background-location rationale.
 */
public final class DialogListener implements DialogInterface.OnClickListener {

    public final CityGuide activity;
    public final int kind;

    public DialogListener(CityGuide activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // the fatal path set draw status none, so onStop finishes the shutdown
                activity.finish();
                break;
            case 1:
                // the request the rationale branch of updateGpsListening held back (REQ1_LOCATION)
                activity.permissionHelper.request("android.permission.ACCESS_FINE_LOCATION", 1);
                break;
        }
    }
}
