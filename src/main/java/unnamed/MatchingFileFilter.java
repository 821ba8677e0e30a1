package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/** Accepts plain files whose name ends with the chooser's filter (already lower case); no filter takes all. */
public final class MatchingFileFilter implements FilenameFilter {

    public final FileChooserDialog chooser;

    public MatchingFileFilter(FileChooserDialog chooser) {
        this.chooser = chooser;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return new File(dir, name).isFile()
                && (chooser.filter == null || name.toLowerCase(Locale.US).endsWith(chooser.filter));
    }
}
