package unnamed;

import android.content.DialogInterface;

import net.galrevik.cityguide.CityGuide;

/** Close of FileChooserDialog: the engine hears a cancelled pick, as for a cancelled document. */
public final class CloseButtonListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CityGuide.OnRoutesData(null, 0, "*");
    }
}
