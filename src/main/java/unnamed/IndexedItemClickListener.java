package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

/**
 * A tap in FileChooserDialog's list (kind 1, the only kind): a card label at "/" opens that root,
 * ".." goes up, "[ name ]" opens the folder; a file is the choice in open mode and goes into the
 * name field in save mode. The shown dialog (the list's tag) is replaced by a new one.
 */
public final class IndexedItemClickListener implements AdapterView.OnItemClickListener {

    public final FileChooserDialog chooser;
    public final int kind;
    public final ListView list;

    public IndexedItemClickListener(FileChooserDialog chooser, int kind, ListView list) {
        this.chooser = chooser;
        this.kind = kind;
        this.list = list;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Dialog shown = (Dialog) list.getTag();
        String entry = chooser.entries[position];
        File dir = chooser.currentDir;
        File target = null;
        if (dir.getAbsolutePath().equals("/")) {
            target = new File("/" + chooser.storageRoots[position]);
        } else if (entry.equals("..")) {
            target = dir.getParentFile();
        } else if (entry.startsWith("[ ") && entry.endsWith(" ]")) {
            target = new File(dir, entry.substring(2, entry.length() - 2));
        } else if (chooser.fileName == null) {
            shown.dismiss();
            chooser.pickFile(new File(dir, entry));
            return;
        } else {
            chooser.fileName = entry;
        }
        shown.dismiss();
        if (target != null) {
            chooser.history.add(dir);
            chooser.navigateTo(target);
        }
        chooser.showDialog();
    }
}
