/*
 * Robolectric tests that drive StorageHelper the way the engine calls it, against FolderProvider,
 * a documents provider backed by a temporary folder. Before each test, the folder is filled, the
 * provider is registered under AUTHORITY, the app is started and the helper singleton is taken.
 * Tests grant folders or files through the helper's pickers, whose results are fed back into the
 * activity. They then check the nativeOn... calls the engine got, the files on disk and copyFile's
 * return codes. base is static because Robolectric creates the provider itself and the provider
 * can only reach the folder through it.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The storage helper as the engine calls it, against a documents provider over a folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest extends AppRun {
    /**
     * Authority the provider is registered under; every tree and document URI in these tests is
     * built on it.
     */
    static final String AUTHORITY = "net.galrevik.cityguide.test.documents";
    /**
     * Root of the provider's documents. A document id is a path relative to it, so id home/maps is
     * the folder base/home/maps; each test's setup replaces it with a fresh folder.
     */
    static File base;
    StorageHelper helper;
    Uri tree;

    /**
     * A documents provider over base, answering the documents contract as the system's does ("ro"
     * folders take no new files, names starting "fail" cannot be created). It is a plain
     * ContentProvider because Robolectric's resolver calls the query form DocumentsProvider refuses.
     */
    public static class FolderProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Adds one row for the document whose id is a relative path. Folders named ro get no
         * flags, other folders get FLAG_DIR_SUPPORTS_CREATE and every file gets
         * FLAG_SUPPORTS_WRITE. The display name is the last part of the path, so id
         * home/maps/readme.txt gives readme.txt.
         */
        static void row(MatrixCursor cursor, String id) {
            File file = new File(base, id);
            int flags = file.isDirectory() ? (file.getName().equals("ro") ? 0 : Document.FLAG_DIR_SUPPORTS_CREATE) : Document.FLAG_SUPPORTS_WRITE;
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                    .add(Document.COLUMN_FLAGS, flags);
        }

        /**
         * Serves both single documents and children. A path ending in /children lists each entry
         * of that folder with the id parent/name; any other path gives one row for its own id.
         * With no projection only the display name column exists, and MatrixCursor's row builder
         * drops the other values row adds.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DISPLAY_NAME});
            // A children query on a file or a missing id falls through both branches and returns
            // an empty cursor.
            if (!uri.getPath().endsWith("/children")) {
                row(cursor, id);
            } else if (new File(base, id).isDirectory()) {
                for (String name : new File(base, id).list()) {
                    row(cursor, id + "/" + name);
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document id maps straight onto a file under base, and parseMode turns the mode
            // string, such as "r" or "w", into open flags.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /** createDocument and deleteDocument reach a documents provider as calls. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The target URI comes in the extras: for a create it is the parent folder, for a
            // delete it is the document itself.
            Uri uri = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(uri);
            // Any method other than createDocument is treated as a delete of the document.
            if (!method.equals("android:createDocument")) {
                new File(base, id).delete();
                return null;
            }
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // Creation fails for names starting with fail and for a file that already exists;
                // both cases, and any IOException, leave as IllegalStateException.
                if (name.startsWith("fail") || !new File(base, id + "/" + name).createNewFile()) {
                    throw new IllegalStateException(name);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle result = new Bundle();
            // The new document's URI stays under the same tree, with the id parent/name; for
            // example, home plus tiles.bin gives home/tiles.bin.
            result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id + "/" + name));
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Reads a whole file as UTF-8 so copied content can be compared as text.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs before each test. It makes a fresh temporary base holding home/maps/city/tiles.bin,
     * home/maps/readme.txt and an empty home/ro, registers FolderProvider with URI grants allowed,
     * then starts the app. tree is the tree URI for home.
     */
    @Before
    public void provider() throws IOException {
        base = Files.createTempDirectory("saf").toFile();
        write(new File(base, "home/maps/city/tiles.bin"), "tiles", StandardCharsets.UTF_8);
        write(new File(base, "home/maps/readme.txt"), "old", StandardCharsets.UTF_8);
        new File(base, "home/ro").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        start();
        helper = StorageHelper.getInstance();
        tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home");
    }

    /**
     * Opens the folder or file picker through the helper and checks that the activity asked for
     * the matching documents action. It then returns that same intent as the result, carrying uri
     * as its data, or no data when uri is null, as a cancel does.
     */
    private void pick(boolean folder, int resultCode, Uri uri) {
        if (folder) {
            helper.openFolderPicker();
        } else {
            helper.openFilePicker();
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(folder ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, resultCode, uri == null ? null : new Intent().setData(uri));
    }

    @Test
    public void pickersReportGrantsAndCancelsAndTheResumeAfterwards() {
        pick(true, Activity.RESULT_OK, tree);
        String granted = "content://" + AUTHORITY + "/tree/home";
        assertEquals("nativeOnFolderGranted(1, " + granted + ")", engineCalls("nativeOnFolderGranted").get(0));
        pick(false, Activity.RESULT_OK, DocumentsContract.buildDocumentUriUsingTree(tree, "home/maps/readme.txt"));
        // For a granted file only the ending is checked: its display name, readme.txt, must be the
        // last argument.
        assertTrue(engineCalls("nativeOnFileGranted").get(0).endsWith(", readme.txt)"));
        // A cancelled file pick must be reported once, through nativeOnFolderCanceled.
        pick(false, Activity.RESULT_CANCELED, null);
        assertEquals(1, engineCalls("nativeOnFolderCanceled").size());
        // Two pause and resume rounds follow, each with a second of main-looper time for delayed
        // posts, and exactly one message with code 404 must arrive across both.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, engineCalls("OnNativeSystemMessage").stream().filter(c -> c.startsWith("OnNativeSystemMessage(404,")).count());
    }

    @Test
    public void localFoldersAreListedWithAndWithoutSubPath() {
        // A plain file path is listed straight from disk. The sub path is joined to it with a
        // slash, an empty sub path lists the folder itself, and the last argument comes back as
        // the first argument of each callback.
        String home = new File(base, "home").getPath();
        helper.listFolderWithCallback(home, "", 1);
        helper.listFolderWithCallback(home, "maps", 1);
        assertTrue(engineCalls("nativeOnDirectory").contains("nativeOnDirectory(1, maps, " + home + "/maps)"));
        assertTrue(engineCalls("nativeOnFile").contains("nativeOnFile(1, readme.txt, " + home + "/maps/readme.txt)"));
    }

    @Test
    public void grantedTreeIsListedThroughNestedSubPathAndCopiedBothWays() throws IOException {
        pick(true, Activity.RESULT_OK, tree);
        String granted = "content://" + AUTHORITY + "/tree/home";
        // Listing the granted tree with the sub path maps reports its children as the granted URI
        // plus /maps/city, so paths below a tree are addressed by appending names.
        helper.listFolderWithCallback(granted, "maps", 1);
        assertTrue(engineCalls("nativeOnDirectory").contains("nativeOnDirectory(1, city, " + granted + "/maps/city)"));
        // A sub path can also be appended to a base that already lies below the tree.
        helper.listFolderWithCallback(granted + "/maps", "city", 1);
        assertTrue(engineCalls("nativeOnFile").contains("nativeOnFile(1, tiles.bin, " + granted + "/maps/city/tiles.bin)"));

        File local = new File(app.getExternalFilesDir(null), "copies/tiles.bin");
        // A copy from a document under the tree to a local file returns 0 and carries the content
        // over.
        assertEquals(0, helper.copyFile(granted + "/maps/city/tiles.bin", local.getPath()));
        assertEquals("tiles", read(local));
        write(local, "new tiles", StandardCharsets.UTF_8);
        // The first copy creates granted/tiles.bin, which did not exist yet; the second copy
        // writes newer over the now existing document.
        assertEquals(0, helper.copyFile(local.getPath(), granted + "/tiles.bin"));
        assertEquals("new tiles", read(new File(base, "home/tiles.bin")));
        write(local, "newer", StandardCharsets.UTF_8);
        assertEquals(0, helper.copyFile(local.getPath(), granted + "/tiles.bin"));
        assertEquals("newer", read(new File(base, "home/tiles.bin")));
    }

    @Test
    public void aGrantedFolderWhoseNameIsAPrefixIsNotTakenForTheLongerOne() {
        // With both home/maps and home/ma granted, a path under .../home/maps must resolve against
        // the maps grant and not the shorter ma, whose name is a prefix of it. Listing tiles.bin
        // proves the right folder was reached, and the reported URI keeps its slashes.
        new File(base, "home/ma").mkdirs();
        pick(true, Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home/maps"));
        pick(true, Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home/ma"));
        String maps = "content://" + AUTHORITY + "/tree/home/maps";
        helper.listFolderWithCallback(maps, "city", 1);
        assertTrue(engineCalls("nativeOnFile").contains("nativeOnFile(1, tiles.bin, " + maps + "/city/tiles.bin)"));
    }

    @Test
    public void copyFileReportsEachError() throws IOException {
        pick(true, Activity.RESULT_OK, tree);
        String granted = "content://" + AUTHORITY + "/tree/home";
        File src = new File(app.getExternalFilesDir(null), "src.txt");
        write(src, "data", StandardCharsets.UTF_8);
        File out = new File(base, "out/a.txt");
        // The out folder does not exist before this copy, which still returns 0.
        assertEquals(0, helper.copyFile(src.getPath(), out.getPath()));
        // Each failure has its own code: -1 for a null source, -2 when the destination's parent
        // would be a file, -4 for a missing local source and -10 for a tree path with no such
        // document.
        assertEquals(-1, helper.copyFile(null, "/x"));
        assertEquals(-2, helper.copyFile(src.getPath(), src.getPath() + "/under/a.txt"));
        assertEquals(-4, helper.copyFile(src.getPath() + ".missing", out.getPath()));
        assertEquals(-10, helper.copyFile(granted + "/never-listed.txt", out.getPath()));
        assertEquals("data", read(out)); // a bad source leaves the destination as it was
        // Copying a file onto itself returns 0 and leaves its content intact.
        assertEquals(0, helper.copyFile(src.getPath(), src.getPath()));
        assertEquals("data", read(src));
        pick(true, Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home/ro"));
        // -200 comes from a folder without create support, -201 from a create the provider fails,
        // and -1001 from a tree that was never granted.
        assertEquals(-200, helper.copyFile(src.getPath(), granted + "/ro/a.txt"));
        assertEquals(-201, helper.copyFile(src.getPath(), granted + "/fail.txt"));
        assertEquals(-1001, helper.copyFile(src.getPath(), "content://" + AUTHORITY + "/tree/other/a.txt"));
    }

    /** A good descriptor is detached from its ParcelFileDescriptor, which Robolectric's JVM cannot do. */
    @Test
    public void badUrisGiveMinusOne() {
        // Text that is not a URI and a document the provider cannot open both give -1 instead of a
        // descriptor.
        assertEquals(-1, helper.openFile("not a uri", "r"));
        assertEquals(-1, helper.openFileForReading("content://" + AUTHORITY + "/document/missing"));
    }
}
