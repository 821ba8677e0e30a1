package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the sub-folders of a folder (FileChooserDialog lists them as "[ name ]"). */
public final class DirectoryFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return new File(dir, name).isDirectory();
    }
}
