package unnamed;

import android.os.StatFs;

/** Volume sizes in bytes for FileChooserDialog's card labels. */
public final class StorageStats {

    public static long getTotalSpace(String path) {
        return new StatFs(path).getTotalBytes();
    }

    public static long getFreeSpace(String path) {
        return SystemInfo.getFreeSpace(path);
    }
}
