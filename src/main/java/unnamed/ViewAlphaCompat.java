/*
 * Reads and writes a view's alpha, preferring transition alpha, and extracts a ZIP archive into a
 * folder. The static useNativeAlpha flag is shared by every instance. The first NoSuchMethodError
 * from either transition-alpha call clears it, and all later get and set calls go straight to
 * plain alpha.
 */
package unnamed;

import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ViewAlphaCompat {
    public static boolean useNativeAlpha = true;
    public static Field alphaField;
    public static boolean alphaFieldChecked;

    public float getViewAlpha(View view) {
        if (useNativeAlpha) {
            try {
                return view.getTransitionAlpha();
            } catch (NoSuchMethodError e) {
                useNativeAlpha = false;
            }
        }

        return view.getAlpha();
    }

    public void setViewAlpha(View view, float alpha) {
        if (useNativeAlpha) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError e) {
                useNativeAlpha = false;
            }
        }

        view.setAlpha(alpha);
    }

    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        // An existing directory is reused, and extracted files overwrite same-named ones. Files
        // written before a failing entry stay on disk.
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            throw new IOException("Failed to create directory " + targetDirectory);
        } else {
            String targetPath = targetDirectory.getCanonicalPath();
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                byte[] buffer = new byte[4096];
                while ((entry = zis.getNextEntry()) != null) {
                    File outFile = new File(targetDirectory, entry.getName());

                    // ZIP Slip protection
                    String canonicalOutPath = outFile.getCanonicalPath();
                    // Appending the separator rejects paths that merely share a prefix. For target
                    // /data/out, entries resolving to /data/out2/x, to /data/evil via "../evil",
                    // or to /data/out itself all throw.
                    if (!canonicalOutPath.startsWith(targetPath + File.separator)) {
                        throw new SecurityException("Malicious ZIP entry detected outside target directory: " + entry.getName());
                    }

                    if (entry.isDirectory()) {
                        if (!outFile.isDirectory() && !outFile.mkdirs()) {
                            throw new IOException("Failed to create directory " + outFile);
                        }
                    } else {
                        // Parents are created here as well, so a file extracts even when the
                        // archive has no entry for its folder.
                        File parent = outFile.getParentFile();
                        if (parent != null && !parent.exists() && !parent.mkdirs()) {
                            throw new IOException("Failed to create directory " + parent);
                        }

                        try (FileOutputStream fos = new FileOutputStream(outFile)) {
                            int len;
                            // read returns -1 at the end of the current entry, so this loop copies
                            // exactly one entry. The 4096-byte buffer is reused across entries.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                    }
                    zis.closeEntry();
                }
            }
        }
    }
}
