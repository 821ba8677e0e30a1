package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import net.galrevik.cityguide.CityGuide;

/** Locale and storage helpers of CityGuide and FileChooserDialog. */
public final class LocaleCheck {

    /** Touches no CityGuide state: CityGuide's static initialiser calls it. */
    public static boolean isRussian() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The app's folder on every volume, "|"-separated, the data folder (externalPath) first. Also
     * keeps the volume roots in CityGuide.mapPathes for the settings migration.
     */
    public static String getMapPathes(Context context, String externalPath) {
        File[] dirs = context.getExternalFilesDirs(null);
        CityGuide.mapPathes = volumeRoots(dirs);
        StringBuilder pathes = new StringBuilder(externalPath);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                pathes.append('|').append(dirs[i].getAbsolutePath());
            }
        }
        return pathes.toString();
    }

    /** Shared storage when it is mounted, else null. */
    public static String getStoragePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Volume roots without leading or trailing slash, the primary volume first. */
    public static String[] getStorageRoots(Context context) {
        String[] roots = volumeRoots(context.getExternalFilesDirs(null));
        for (int i = 0; i < roots.length; i++) {
            roots[i] = roots[i].substring(1, roots[i].length() - 1);
        }
        return roots;
    }

    /** settings.ini is UTF-16LE. */
    public static BufferedWriter createWriter(String path) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_16LE));
    }

    /** "/root/" of each mounted volume: its app files dir up to "Android/data/". */
    private static String[] volumeRoots(File[] dirs) {
        ArrayList<String> roots = new ArrayList<>();
        for (File dir : dirs) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                roots.add(path.substring(0, path.indexOf("Android/data/")));
            }
        }
        return roots.toArray(new String[0]);
    }
}
