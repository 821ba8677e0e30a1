package unnamed;

import android.content.DialogInterface;

import net.galrevik.cityguide.CityGuide;

/** FileChooserDialog cancelled (back key, outside tap): the engine hears a cancelled pick, as on Close. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public DialogCancelListener(FileChooserDialog chooser) {
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        CityGuide.OnRoutesData(null, 0, "*");
    }
}
