package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {

    /** API 33 form of GET_META_DATA. */
    public static PackageManager.ApplicationInfoFlags getMetaDataFlags() {
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }
}
