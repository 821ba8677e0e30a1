package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileInputStream;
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

/** J34: the storage helper as the engine calls it, against a documents provider over a folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest extends AppRun {
    static final String AUTHORITY = "net.galrevik.cityguide.test.documents";
    static File base;
    StorageHelper helper;
    Uri tree;

    /** The system's documents provider as it answers, over base; "ro" folders take no new files. */
    public static class FolderProvider extends DocumentsProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /** The system's resolver hands a provider the Bundle form of a query; Robolectric's does not. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return query(uri, projection, (Bundle) null, null);
        }

        static void row(MatrixCursor cursor, String id) {
            File file = new File(base, id);
            int flags = file.isDirectory() ? (file.getName().equals("ro") ? 0 : Document.FLAG_DIR_SUPPORTS_CREATE) : Document.FLAG_SUPPORTS_WRITE;
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                    .add(Document.COLUMN_FLAGS, flags);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(projection);
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(projection);
            row(cursor, id);
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String name : new File(base, parent).list()) {
                row(cursor, parent + "/" + name);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(base, id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
            try {
                if (name.startsWith("fail") || !new File(base, parent + "/" + name).createNewFile()) {
                    throw new FileNotFoundException(name);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(name);
            }
            return parent + "/" + name;
        }

        @Override
        public void deleteDocument(String id) {
            new File(base, id).delete();
        }

        @Override
        public boolean isChildDocument(String parent, String id) {
            return id.startsWith(parent + "/");
        }
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void provider() throws IOException {
        base = Files.createTempDirectory("saf").toFile();
        write(new File(base, "home/maps/city/tiles.bin"), "tiles");
        write(new File(base, "home/maps/readme.txt"), "old");
        new File(base, "home/ro").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        start();
        helper = StorageHelper.getInstance();
        tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home");
    }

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
        assertTrue(engineCalls("nativeOnFileGranted").get(0).endsWith(", readme.txt)"));
        pick(false, Activity.RESULT_CANCELED, null);
        assertEquals(1, engineCalls("nativeOnFolderCanceled").size());
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, engineCalls("OnNativeSystemMessage").stream().filter(c -> c.startsWith("OnNativeSystemMessage(404,")).count());
    }

    @Test
    public void localFoldersAreListedWithAndWithoutSubPath() {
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
        helper.listFolderWithCallback(granted, "maps", 1);
        assertTrue(engineCalls("nativeOnDirectory").contains("nativeOnDirectory(1, city, " + granted + "/maps/city)"));
        helper.listFolderWithCallback(granted + "/maps", "city", 1);
        assertTrue(engineCalls("nativeOnFile").contains("nativeOnFile(1, tiles.bin, " + granted + "/maps/city/tiles.bin)"));

        File local = new File(app.getExternalFilesDir(null), "copies/tiles.bin");
        assertEquals(0, helper.copyFile(granted + "/maps/city/tiles.bin", local.getPath()));
        assertEquals("tiles", read(local));
        write(local, "new tiles");
        assertEquals(0, helper.copyFile(local.getPath(), granted + "/tiles.bin"));
        assertEquals("new tiles", read(new File(base, "home/tiles.bin")));
        write(local, "newer");
        assertEquals(0, helper.copyFile(local.getPath(), granted + "/tiles.bin"));
        assertEquals("newer", read(new File(base, "home/tiles.bin")));
    }

    @Test
    public void copyFileReportsEachError() throws IOException {
        pick(true, Activity.RESULT_OK, tree);
        String granted = "content://" + AUTHORITY + "/tree/home";
        File src = new File(app.getExternalFilesDir(null), "src.txt");
        write(src, "data");
        assertEquals(0, helper.copyFile(src.getPath(), new File(base, "out/a.txt").getPath()));
        assertEquals("data", read(new File(base, "out/a.txt")));
        assertEquals(-1, helper.copyFile(null, "/x"));
        assertEquals(-2, helper.copyFile(src.getPath(), src.getPath() + "/under/a.txt"));
        assertEquals(-4, helper.copyFile(src.getPath() + ".missing", new File(base, "b.txt").getPath()));
        assertEquals(-10, helper.copyFile(granted + "/never-listed.txt", new File(base, "c.txt").getPath()));
        pick(true, Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home/ro"));
        assertEquals(-200, helper.copyFile(src.getPath(), granted + "/ro/a.txt"));
        assertEquals(-201, helper.copyFile(src.getPath(), granted + "/fail.txt"));
        assertEquals(-1001, helper.copyFile(src.getPath(), "content://" + AUTHORITY + "/tree/other/a.txt"));
    }

    @Test
    public void openedDescriptorsAreUsableAndABadUriGivesMinusOne() throws IOException {
        int fd = helper.openFileForReading(DocumentsContract.buildDocumentUriUsingTree(tree, "home/maps/readme.txt").toString());
        try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.adoptFd(fd))) {
            assertEquals("old", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(helper.openFile(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home/maps/readme.txt").toString(), "r") >= 0);
        assertEquals(-1, helper.openFile("not a uri", "r"));
        assertEquals(-1, helper.openFileForReading("content://" + AUTHORITY + "/document/missing"));
    }
}
