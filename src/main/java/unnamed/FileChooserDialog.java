/*
 * Browses the device's storage roots in an AlertDialog and hands a chosen file's bytes to
 * CityGuide.OnRoutesData. navigateTo rebuilds entries for a folder, and showDialog builds a fresh
 * dialog and list from currentDir and entries, so showDialog must follow navigateTo for a move to
 * show. A null fileName means open mode, and a non-null one turns on the save layout and Save
 * button outside "/". The typed name is kept in fileName rather than the view, so it survives each
 * rebuild. At "/" the list holds card labels from formatStorageLabel instead of folder contents.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.geophone.ecdis.R;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import net.galrevik.cityguide.CityGuide;

public final class FileChooserDialog {

    public View dialogView;
    public String[] entries;
    public String fileName;
    public final String filter;
    public final CityGuide activity;
    public File currentDir;
    public final ArrayList history;
    /**
     * Root names without a leading slash; the code prepends "/" to make a path from one.
     */
    public final String[] storageRoots;
    
    /**
     * With one storage root the browser starts inside it; with none or several it starts at "/",
     * which lists the cards.
     */
    public FileChooserDialog(CityGuide parent, String filterPattern) {
        // Initialize the dialog with the specified parent activity
        activity = parent;
        
        // Get the list of storage locations
        storageRoots = LocaleCheck.getStorageRoots(activity);

        // Set the default start dir
        String defaultStartDir = (storageRoots.length == 1) ?
            ("/" + storageRoots[0]) : "/";

        // Convert the filter to lowercase
        filter = (filterPattern != null) ? filterPattern.toLowerCase(Locale.US) : null;
        
        // Set the filename to null by default
        fileName = null;
        
        // Navigate to the default folder
        navigateTo(new File(defaultStartDir));
        
        // history is created after navigateTo has already run, which works because navigateTo
        // never reads it.
        history = new ArrayList();
    }

    public void updateFileNameHint() {

        // Nothing to do in open mode or at "/", where showDialog inflates the open layout.
        if (fileName == null || currentDir.getAbsolutePath().equals("/")) return;

        TextView editText = (EditText) dialogView.findViewById(R.id.editFileName);
        if (editText == null) return;

        // An empty name shows a localized prompt as the hint. A non-empty one is written back into
        // the field, restoring what saveTypedFileName stored before the view was rebuilt.
        if (fileName.isEmpty())
            editText.setHint(LocaleCheck.isRussian() ? "Введите имя файла" : "Enter filename here");
        else
            editText.setText(fileName);
    }
    
    public void saveTypedFileName() {

        // Same guard as updateFileNameHint, so the field is read and written under identical
        // conditions.
        if (fileName == null || currentDir.getAbsolutePath().equals("/")) return;

        EditText editText = (EditText) dialogView.findViewById(R.id.editFileName);
        if (editText != null)
            fileName = editText.getText().toString();
    }
    
    /** Hands the chosen file to the engine as a picked route document is (CityGuide request 7845). */
    public void pickFile(File file) {
        byte[] data = null;
        try {
            // The whole file is read into memory at once. On failure a toast shows the message and
            // OnRoutesData still runs, with null data and length 0.
            data = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        CityGuide.OnRoutesData(data, (data != null) ? data.length : 0, file.getName());
    }

    /**
     * A missing folder returns at once and leaves currentDir and entries as they were.
     */
    public void navigateTo(File newDir) {

        // Несуществующая папка не открывается
        if (!newDir.exists()) return;

        // Переход в новую папку, её вид будет задан в методе showDialog()
        currentDir = newDir;

        // Формирование списка файлов и папок
        ArrayList dirContents = new ArrayList();
        // Only the filesystem root has no parent, so only "/" skips "..". When roots are known,
        // "/" lists card labels and returns before any folder listing.
        if (newDir.getParentFile() != null)
            dirContents.add("..");
        else if (storageRoots != null && currentDir.getAbsolutePath().equals("/"))
        {
            // Show root directory for different SD-cards
            entries = new String[storageRoots.length];

            // Raw root names go to formatStorageLabel here, so they hit its equality branch and
            // get a size label.
            for (int i = entries.length; i-- > 0; )
                entries[i] = formatStorageLabel(storageRoots[i]);
            return;
        }

        FilenameFilter directoryFilter = new DirectoryFilter();
        FilenameFilter fileFilter = new MatchingFileFilter(this);

        // Folders come first, sorted and wrapped as "[ name ]", then the files MatchingFileFilter
        // accepts, sorted. Both sorts use String order, so upper-case names come before lower-case
        // ones.
        String[] dirList = newDir.list(directoryFilter);
        // list returns null for an unreadable folder, which then just contributes nothing.
        if (dirList != null)
        {
            Arrays.sort(dirList);
            for (String item : dirList)
                dirContents.add("[ " + item + " ]");
        }

        String[] fileList = newDir.list(fileFilter);
        if (fileList != null)
        {
            Arrays.sort(fileList);
            dirContents.addAll(Arrays.asList(fileList));
        }

        entries = (String[]) dirContents.toArray(new String[0]);
    }
    
    public void showDialog() {

        String dirPath = currentDir.getAbsolutePath();
        boolean savingFileName = (fileName != null);
        boolean rootDirectory = dirPath.equals("/");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        // Build current path name
        String headerTitle;
        if (rootDirectory)
            headerTitle = LocaleCheck.isRussian() ? "Выбор SD карты" : "Select SD-card";
        else
            headerTitle = formatStorageLabel(dirPath);
        dialogBuilder.setTitle(headerTitle);

        // Save mode applies only below "/": at "/" even a save dialog shows the card list with the
        // open layout and no Save button.
        if (savingFileName && !rootDirectory) {
            dialogBuilder.setPositiveButton(
                    LocaleCheck.isRussian() ? "Сохранить" : "Save", new DialogButtonListener(this, 0));
        }

        dialogBuilder.setNeutralButton(
                LocaleCheck.isRussian() ? "Назад" : "Back", new DialogButtonListener(this, 1));
        dialogBuilder.setNegativeButton(
                LocaleCheck.isRussian() ? "Закрыть" : "Close", new CloseButtonListener());
        dialogBuilder.setOnCancelListener(new DialogCancelListener(this));

        // set up the view of the dialog
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(
                (savingFileName && !rootDirectory) ? R.layout.savefiledlg : R.layout.openfiledlg, null);
        dialogBuilder.setView(dialogView);

        updateFileNameHint();

        ListView fileList = (ListView)dialogView.findViewById(R.id.fileList);
        fileList.setAdapter(new ArrayAdapter(activity, R.layout.filenameview, entries));
        fileList.setOnItemClickListener(new IndexedItemClickListener(this, 1, fileList));

        Dialog dialog = dialogBuilder.create();
        // The dialog is stored as the list's tag, so code holding only the list view can reach it.
        fileList.setTag(dialog);

        // Show the dialog
        dialog.show();

    }

    // Label for a path; a card root is shown with its free/total memory
    public String formatStorageLabel(String path) {

        String label = path;
        if (storageRoots == null) return label;

        // Example with roots {"sdcard"}: "/sdcard/maps" passes the first test and becomes
        // "{#0}/maps". The bare "sdcard" that navigateTo passes at "/" passes the second test and
        // gets free and total size.
        for (int i = 0; i < storageRoots.length; i++)
        {
            if (path.startsWith("/" + storageRoots[i]))
            {
                label = "{#" + i + "}" + path.substring(storageRoots[i].length() + 1);
                break;
            }

            if (path.equals(storageRoots[i]))
            {
                // Sizes are decimal megabytes (bytes / 1e6). Example: 32000000000 total bytes is
                // 32000 MB, which is at least 1000, so with 12500 MB free the label reads "Card
                // {#0}   12.5 / 32.0 GB".
                double totalMemory = new StatFs("/" + storageRoots[i]).getTotalBytes() / 1e6;
                double freeMemory = new StatFs("/" + storageRoots[i]).getAvailableBytes() / 1e6;
                if (totalMemory >= 1000.0)
                {
                    label = String.format(Locale.US, "Card {#%d}   %.1f / %.1f GB", i, freeMemory / 1000.0, totalMemory / 1000.0);
                }
                else
                {
                    label = String.format(Locale.US, "Card {#%d}   %.1f / %.1f MB", i, freeMemory, totalMemory);
                }
                break;
            }
        }

        return label;
    }
    
}
