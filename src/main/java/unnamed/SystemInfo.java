package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StatFs;

public final class SystemInfo {

    /** Bytes available on the volume that holds path. */
    public static long getFreeSpace(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    public static int getVersionCode(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }
}
