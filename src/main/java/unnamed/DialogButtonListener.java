package unnamed;

import android.content.DialogInterface;

import java.io.File;

/** Buttons of FileChooserDialog: 0 Save (the typed name in the current folder), 1 Back (the previous folder). */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final FileChooserDialog chooser;
    public final int which;

    public DialogButtonListener(FileChooserDialog chooser, int which) {
        this.chooser = chooser;
        this.which = which;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch (which) {
            case 0:
                chooser.saveTypedFileName();
                chooser.pickFile(new File(chooser.currentDir, chooser.fileName));
                break;
            case 1:
                // The button has closed the dialog; it is shown again for the folder left last.
                if (!chooser.history.isEmpty())
                    chooser.navigateTo((File) chooser.history.remove(chooser.history.size() - 1));
                chooser.showDialog();
                break;
        }
    }
}
