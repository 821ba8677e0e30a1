package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;

/** A document inside a granted SAF tree (kind 10, the only kind used: a tree document URI). */
public final class SafDocument {

    public final Context context;
    public final int kind;
    public final Uri uri;

    public SafDocument(Context context, int kind, Uri uri) {
        this.context = context;
        this.kind = kind;
        this.uri = uri;
    }

    /** The children of this directory document, each as a document URI of the same tree. */
    public SafDocument[] listFiles() {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList<SafDocument> files = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(children,
                new String[] {Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            while (cursor.moveToNext())
                files.add(new SafDocument(context, kind,
                        DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
        }
        return files.toArray(new SafDocument[0]);
    }

    public String getName() {
        return QrCodes.queryString(context, uri, Document.COLUMN_DISPLAY_NAME);
    }

    /** A directory can take new documents, a file can be written, as its provider flags say. */
    public boolean canWrite() {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS}, null, null, null)) {
            if (!cursor.moveToFirst())
                return false;
            int flags = cursor.getInt(1);
            return Document.MIME_TYPE_DIR.equals(cursor.getString(0))
                    ? (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0
                    : (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
        }
    }
}
