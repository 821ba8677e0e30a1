/*
 * Connects Android's Storage Access Framework and plain file paths to a native browser layer
 * through a single shared instance that init creates and registers with native code. Picker
 * results come back through handleResult, which takes persistable grants and records decoded URI
 * strings in grantedFolders, folderUris and fileUris before notifying native code. Listing goes
 * through listFolderWithCallback, which reports every directory or file entry to native callbacks
 * and records SAF files in fileUris. That lets copyFile and resolveDocument turn the plain path
 * strings native code sends back into real content URIs. openFile and openFileForReading hand
 * detached file descriptors to native code.
 */
package net.galrevik.cityguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

import unnamed.QrCodes;
import unnamed.SafDocument;

/*
    Important notes:
    This helper provides all permission grant dialogs
    to the native layer, to do that java holds the QT main activity and folder lists.

    SAF always using String URI paths
*/
public class StorageHelper
{
    /**
     * Set only by init, and getInstance returns it unchecked, so init must run before handleResult
     * receives request code 1001 or 1002.
     */
    public static StorageHelper instance;
    // QT main activity
    public Activity activity;
    // Qt Browser
    public long browserHandle;
    // SAFE file, folder map
    public HashSet grantedFolders;
    /**
     * fileUris maps the path strings given to native code to the original content URI strings;
     * folderUris maps decoded granted folder strings to the Uri objects that hold the persisted
     * grant.
     */
    public HashMap fileUris, folderUris;
    /**
     * Set when either picker is launched and cleared by DidInteract, so native code can poll once
     * to learn whether a picker was opened.
     */
    public boolean pickerPending;
    /* Activity result
     *
     * - folder picker (1001) and file picker (1002)
     * - a canceled or empty result is reported through onFolderCanceled
    */
    public static Boolean handleResult(int requestCode, int resultCode, Intent data)
    {
        // These codes must match the ones openFolderPicker and openFilePicker pass to
        // startActivityForResult.
        int tag_folder = 1001, tag_file = 1002;
        if (requestCode == tag_folder)
        {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                getInstance().onFolderSelected(data.getData());
            else
                getInstance().onFolderCanceled();
            // Both outcomes return TRUE so the caller knows the result was consumed; only an
            // unknown request code yields false.
            return Boolean.TRUE;
            
        }
        else if (requestCode == tag_file)
        {
            // A canceled or empty file pick is also reported through onFolderCanceled, so native
            // code has one cancel callback for both pickers.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                getInstance().onFileSelected(data.getData());
            else
                getInstance().onFolderCanceled();
            return Boolean.TRUE;
        }
        else
            return false;
    }
    /**
     * Uses the same two codes as handleResult, so the activity can check whether a result belongs
     * here before handing it over.
     */
    public static Boolean isStorageResult(int requestCode)
    {
        int tag_folder = 1001, tag_file = 1002;
        return requestCode == tag_folder || requestCode == tag_file;
    }
    /**
     * The native browser is created first so that its handle can be passed to
     * nativeInitStorageHelper together with the helper. The instance is published last, so
     * getInstance still returns the previous value while native initialisation runs.
     */
    public  static  void init(Activity activity)
    {
        StorageHelper helper=new StorageHelper();
        helper.grantedFolders = new HashSet();
        helper.fileUris = new HashMap();
        helper.folderUris = new HashMap();
        helper.pickerPending=false;
        helper.activity=activity;
        helper.browserHandle=helper.nativeCreateBrowser();
        helper.nativeInitStorageHelper(helper.browserHandle,helper);
        StorageHelper.instance=helper;
     
    }
    public static StorageHelper getInstance()
    {
        return instance;
    }
    /**
     * Read-and-clear: after one picker launch the first call returns true and later calls return
     * false until another picker opens.
     */
    public boolean DidInteract()
    {
        boolean val;
        val=pickerPending;
        pickerPending=false;
        return val;
    }
    /**
     * Reads the provider's display-name column and falls back to the URI's last path segment when
     * the query throws, returns no row, lacks the column or gives an empty name; exceptions are
     * printed, not passed on.
     */
    public String getFileNameFromUri(Uri uri)
    {

        String result = null;
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1)
                    result = cursor.getString(index);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (result == null || result.isEmpty())
            result = uri.getLastPathSegment();

        return result;
    }
    public void onFolderCanceled()
    {
        nativeOnFolderCanceled(browserHandle);
    }

    /**
     * The read and write grant is taken before anything is recorded, so if it throws, no set, map
     * or native callback sees the folder.
     */
    public void onFolderSelected(Uri uri)
    {
        if (uri == null)
            return;
        try
        {
            int permissionFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            activity.getContentResolver().takePersistableUriPermission(uri, permissionFlags);
            String uri_string = uri.toString();
            // Decode SAF path immediately so all access are real
            uri_string = decodeTreeUri(uri_string);
            // The decoded form is stored so that resolveDocument can prefix-match it against the
            // plain paths that listSafFolder reports.
            grantedFolders.add(uri_string);
            folderUris.put(uri_string, uri);
            nativeOnFolderGranted(browserHandle, uri_string);
        }
        catch (Exception e)
        {
            CityGuide.logInfo("onFolderSelected"+e.toString());
        }
    }

    /**
     * Keyed like folders by the decoded string, but the value keeps the original encoded URI
     * string, which copyFile later parses to open the source. When "/tree/" is absent,
     * decodeTreeUri splits inside the scheme, so any encoded part of the remainder is decoded as a
     * whole.
     */
    public void onFileSelected(Uri uri)
    {
        if (uri == null)
            return;
        try
        {
            int permissionFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            activity.getContentResolver().takePersistableUriPermission(uri, permissionFlags);
            String name = getFileNameFromUri(uri), uri_string = uri.toString();
            // Decode SAF path immediately so all access are real
            uri_string = decodeTreeUri(uri_string);
            // Should also add this to cache
            fileUris.put(uri_string,uri.toString());
            nativeOnFileGranted(browserHandle, uri_string, name);
        }
        catch (Exception e)
        {
            CityGuide.logInfo("onFileSelected: "+e.toString());
        }
    }
    public void listFolderWithCallback(String uri, String subPath, long browser)
    {
        if (browser == 0)
            return;
        try
        {
            if (uri.startsWith("content://"))
                listSafFolder(uri, subPath, browser);

            else if (uri.startsWith("/"))
                listLocalFolder(uri, subPath, browser);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
  public void listSafFolder(String uri, String subPath, long browser)
    {
        try
        {
            SafDocument doc = resolveDocument(uri, subPath);
            if (doc == null)
                    return;
            for (SafDocument child : doc.listFiles())
            {
                // The directory MIME type marks a folder, any other non-empty type marks a file,
                // and a null or empty type drops the entry.
                boolean is_dir = "vnd.android.document/directory".equals(QrCodes.queryString(child.context, child.uri, "mime_type"));
                String mimeType = QrCodes.queryString(child.context, child.uri, "mime_type");
                boolean is_file = !"vnd.android.document/directory".equals(mimeType) && !TextUtils.isEmpty(mimeType);

                if (!is_dir && !is_file)
                    continue;
                if (is_dir)
                {
                    String full_uri = uri + "/" + subPath + "/" + child.getName();
                    if (full_uri.startsWith("content://"))
                        full_uri =  normalizePathPrefix(full_uri, "content://");
                    else if (full_uri.startsWith("/"))
                        full_uri =  normalizePathPrefix(full_uri, "/");
                    nativeOnDirectory(browser, child.getName(), full_uri);
                }
                if (is_file)
                {
                    String uri_string = child.uri.toString();
                    String full_uri = uri+ "/" + subPath + "/" + child.getName();
                    if (full_uri.startsWith("content://"))
                        full_uri =  normalizePathPrefix(full_uri, "content://");
                    else if (full_uri.startsWith("/"))
                        full_uri =  normalizePathPrefix(full_uri, "/");
                    // Records the plain path against the child's real URI so that copyFile can
                    // open this file later from the string native code receives.
                    fileUris.put(full_uri, uri_string);
                    nativeOnFile(browser, child.getName(), full_uri);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

    }
    /**
     * subPath is resolved under the base folder, and both must exist as directories or nothing is
     * reported. Entries are reported by absolute path, so native code gets "/"-prefixed strings
     * that route back here on the next listing.
     */
    public final void listLocalFolder(String uri, String subPath, long browser)
    {
        File folder = new File(uri);
        if (!folder.exists() || !folder.isDirectory())
            return;

        if (subPath != null && !subPath.isEmpty())
        {
            folder = new File(folder, subPath);
            if (!folder.exists() || !folder.isDirectory())
                return;
        }

        File[] files = folder.listFiles();
        for (File f: files)
        {
            if (f == null)
                continue;

            // Entries that are neither a regular file nor a directory, such as dangling symbolic
            // links, are skipped.
            boolean is_dir = f.isDirectory(), is_file = f.isFile();
            if (!is_dir && !is_file)
                continue;

            if (is_dir)
                nativeOnDirectory(browser, f.getName(), f.getAbsolutePath());

            if (is_file)
                nativeOnFile(browser, f.getName(), f.getAbsolutePath());
        }
    }
    /* ------------------------------
     * - Storage access framework
     * ------------------------------
     */
    public final SafDocument resolveDocument(String uri, String subPath)
    {
        // Returns null for a null uri, for an unmatched path segment or when a segment names a
        // non-directory. Otherwise it returns the document reached by walking sub_path by display
        // name from the tree's root document.
        if(uri==null)
            return null;
        // build sub-path
        String sub_path = subPath != null ? subPath : "";
        // The first granted folder whose decoded string is uri or a folder above it becomes the
        // tree root, and the rest becomes leading sub-path. For example, granted
        // ".../tree/primary:Maps" with uri ".../tree/primary:Maps/City" and subPath "Tiles" gives
        // sub_path "/City/Tiles"; ".../tree/primary:Map" does not match it. If several granted
        // folders match, HashSet iteration order decides which one is used.
        for (Object p : grantedFolders)
        {
            String path = (String) p;
            if (uri.equals(path) || uri.startsWith(path + "/"))
            {
                sub_path = uri.substring(path.length());
                sub_path += "/";
                sub_path += (subPath != null ? subPath : "");
                uri = path;
                break;
            }
        }
        // Re-encode the part after "/tree/" if it holds separators
        if (uri.startsWith("content://"))
        {
            // Restores the encoded tree id that the provider expects: for example "primary:Maps"
            // after "/tree/" contains ":" and becomes "primary%3AMaps".
            int treeIndex = uri.indexOf("/tree/");
            treeIndex += 6; // length of "/tree/"
            String base = uri.substring(0, treeIndex);  // Get the "content://...../tree/" part
            String encodedPart = uri.substring(treeIndex);  // Get the part that follows "/tree/"
            if (encodedPart.contains("/") || encodedPart.contains(":"))
                encodedPart = Uri.encode(encodedPart);
            uri = base + encodedPart;
        }
        Uri treeUri = Uri.parse(uri);
        // The walk starts at the tree's root document; deeper folders are found only by listing
        // children, because the path segments are display names, not document ids.
        Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,DocumentsContract.getTreeDocumentId(treeUri));

        SafDocument current = new SafDocument(activity, 10, rootUri);

        if (!sub_path.isEmpty())
        {
            // Each segment costs one full child listing. Empty segments from leading or doubled
            // slashes are skipped, and the first child whose name matches exactly is taken.
            for (String segment : sub_path.split("/"))
            {
                if (segment.isEmpty())
                    continue;
                SafDocument next = null;
                for (SafDocument child : current.listFiles())
                {
                    if (segment.equals(child.getName()))
                    {
                        next = child;
                        break;
                    }
                }
                // Every document reached through a segment is checked to be a directory, so a file
                // named in the middle or at the end of the path yields null.
                if (next == null || !"vnd.android.document/directory".equals(QrCodes.queryString(next.context, next.uri, "mime_type")))
                    return null;

                current = next;
            }
        }
        return current;
    }
    /**
     * Parses uri as a tree URI and opens its root document. A string that is not a tree URI makes
     * getTreeDocumentId throw, which is caught and gives -1. A null or empty mode defaults to "r".
     */
    public int openFile( String uri, String mode)
    {
        Context context=activity;
        if (uri == null || uri.isEmpty())
        {
            Log.e("StorageHelper", "openFile: URI is empty");
            return -1;
        }

        if (mode == null || mode.isEmpty())
            mode = "r";  // default to read

        try
        {
            // Get the Uri for the selected folder or file
            Uri tree_uri = Uri.parse(uri);
            Uri child_uri = DocumentsContract.buildDocumentUriUsingTree(tree_uri, DocumentsContract.getTreeDocumentId(tree_uri));
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(child_uri, mode);

            if (pfd != null)
            {
                // detachFd hands the descriptor to the caller, so the following close releases
                // only the wrapper and the returned fd stays open until native code closes it.
                int fd = pfd.detachFd();
                pfd.close();
                Log.i("StorageHelper", "File opened successfully. FD = " + fd + ", Mode = " + mode);
                return fd;
            }
            else
                Log.e("StorageHelper", "openFileDescriptor returned null for URI: " + uri);
        }
        catch (Exception e)
        {
            Log.e("StorageHelper", "Failed to open file: " + uri, e);
            e.printStackTrace();
        }

        return -1;
    }
    /**
     * Unlike openFile, opens the given content URI itself rather than a tree root, always
     * read-only, and returns -1 on a null descriptor or any exception.
     */
    public int openFileForReading(String uriString)
    {
        try {
            // Parse the content URI
            Uri uri = Uri.parse(uriString);

            // Open the file descriptor for reading
            @SuppressLint("Recycle")
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r");

            // Return the file descriptor's native integer handle
            if (pfd != null) {
                int fd = pfd.getFd();
                // After detaching, the wrapper no longer closes the descriptor, so ownership of fd
                // passes to the caller.
                pfd.detachFd(); // Detach to prevent automatic closing
                return fd; // Return the native file descriptor handle
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1; // Return -1 if there is an error
    }

    /**
     * The initial URI is only a starting location for the system picker; the chosen tree arrives
     * through handleResult with code 1001.
     */
    public void openFolderPicker()
    {
        pickerPending = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra( DocumentsContract.EXTRA_INITIAL_URI, Uri.parse( "content://com.android.externalstorage.documents/tree/primary:Android" ) );
        activity.startActivityForResult(intent, 1001);
    }
    /**
     * Accepts any MIME type but only openable documents; the result arrives through handleResult
     * with code 1002.
     */
    public void openFilePicker()
    {
        pickerPending = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra( DocumentsContract.EXTRA_INITIAL_URI, Uri.parse( "content://com.android.externalstorage.documents/tree/primary:Android" ) );
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, 1002);
    }
    public int copyFile(String path_src, String path_dst)
    {
        // Context to resolve URIs.
        HashMap file_map = fileUris, folder_map = folderUris;
        Context context = activity;
        if (context == null || path_src == null || path_dst == null || path_src.isEmpty() || path_dst.isEmpty())
            return -1;

        InputStream in = null;
        OutputStream out = null;
        try
        {
            // Source
            if (path_src.startsWith("content://"))
            {
                if (file_map.containsKey(path_src))
                {
                    Uri uri_src = Uri.parse((String) file_map.get(path_src));
                    in = context.getContentResolver().openInputStream(uri_src);
                    if (in == null)
                        return -3; // Error: Could not open source input stream
                }
                else
                    return -10; // Error: Source URI not found in fileUris map
            }
            else
            {
                // Open local (external) file path.
                File file_src = new File(path_src);
                if (!file_src.exists() || !file_src.isFile())
                    return -4; // Error: Source local file does not exist or is not a file
                in = new FileInputStream(file_src);
            }

            // The source is checked and opened first, so a -10, -3 or -4 return leaves any existing
            // destination as it was. A file copied onto itself is already in place.
            if (path_src.equals(path_dst))
                return 0;
            if (path_dst.startsWith("content://"))
            {
                // Select destination
                final Uri uri_dst = Uri.parse(path_dst);
                final String file_dst = uri_dst.getLastPathSegment();
                // Cuts the last segment and its preceding slash from the string, which relies on
                // that segment appearing verbatim at the end of path_dst.
                String folder_dst = path_dst.substring(0, path_dst.length() - file_dst.length() - 1);
                // An unknown destination folder leaves the output stream unset
                if (folder_map.containsKey(folder_dst))
                {
                    Uri uri_folder = (Uri) folder_map.get(folder_dst);
                    SafDocument destFolderDocument = new SafDocument(context, 10, DocumentsContract.buildDocumentUriUsingTree(uri_folder, DocumentsContract.getTreeDocumentId(uri_folder)));
                    if (!destFolderDocument.canWrite())
                        return -200;

                    // Check for existing document and delete it
                    SafDocument file_old = null;
                    // The listing stops at the first document with the same display name; only
                    // that one is deleted.
                    for (SafDocument d : destFolderDocument.listFiles())
                    {
                        if (file_dst.equals(d.getName()))
                        {
                            file_old = d;
                            break;
                        }
                    }

                    if (file_old != null)
                    {
                        try
                        {
                            // Deletion failures are ignored; if the old document remains, the
                            // provider decides how createDocument handles the clashing name.
                            DocumentsContract.deleteDocument(file_old.context.getContentResolver(), file_old.uri);
                        }
                        catch (Exception ignored) {}
                    }

                    // Create the file
                    SafDocument out_file = null;
                    Uri gen_uri = null;
                    try
                    {
                        String mime_type = "application/octet-stream";
                        gen_uri = DocumentsContract.createDocument(destFolderDocument.context.getContentResolver(), destFolderDocument.uri, mime_type, file_dst);
                    }
                    catch (Exception ignored) {}

                    if (gen_uri != null)
                        out_file = new SafDocument(destFolderDocument.context, 10, gen_uri);

                    if (out_file == null)
                        return -201; // Error: Could not create destination file

                    // "wt" opens for writing and truncates any existing content.
                    out = context.getContentResolver().openOutputStream(out_file.uri, "wt");
                }
            }
            else
            {
                // Missing parent directories are created first; FileOutputStream then replaces any
                // existing file's content.
                File file = new File(path_dst);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists())
                    if (!parent.mkdirs())
                        return -2; // Error: Could not create output directories

                out = new FileOutputStream(file);
            }

            // Copy
            if (out != null)
            {
                // Copies in 8 KiB chunks until read returns -1 and flushes before reporting
                // success. An exception here gives -6 and leaves the partly written destination in
                // place.
                final byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                out.flush();
            }
            else
                return -1001; // Error: Output stream failed to open

            return 0; // SUCCESS
        }
        catch (Exception e)
        {
            return -6; // Error: General I/O Exception
        }
        finally
        {
            // Runs on every return after the source stream has opened, including the early error
            // codes, so the source is closed on each of those paths.
            try { if (in != null) in.close(); if (out != null) out.close(); }
            catch (IOException ignored) {}
        }
    }
   /**
    * Every callback receives a browser handle first: the picker callbacks use the stored
    * browserHandle, while the listing callbacks use the handle passed to listFolderWithCallback.
    */
   private  native void nativeOnFolderCanceled(long browser);
    private  native void nativeOnFolderGranted(long browser, String uri);
    private  native void nativeOnFileGranted(long browser, String uri, String display_name);
    private  native void nativeOnDirectory(long browser, String name, String uri);
    private  native void nativeOnFile(long browser, String name, String uri);
    private native void nativeInitStorageHelper(long browser, Object StorageHelper);
    private native long nativeCreateBrowser();

    /**
     * For example, ".../tree/primary%3AMaps%2FCity" becomes ".../tree/primary:Maps/City".
     * Non-content strings and strings without "%2F" or "%3A" come back unchanged, and
     * resolveDocument re-encodes the tree part before use.
     */
    public static String decodeTreeUri(String uri)
    {
        if (uri == null || !uri.startsWith("content://"))
            return uri; // Not a SAF URI

        int treeIndex = uri.indexOf("/tree/");

        treeIndex += 6; // move after "/tree/"

        String prefix = uri.substring(0, treeIndex);
        String encoded = uri.substring(treeIndex);

        // If already fully encoded (has %2F or %3A), decode once
        if (encoded.contains("%2F") || encoded.contains("%3A"))
        {
            String decoded = Uri.decode(encoded);
            return prefix + decoded;
        }
        else
            return uri; // Already fine
    }
    /**
     * Requires path to start with prefix, which every caller checks first. Empty segments are
     * dropped, so "/sd//maps/" with prefix "/" gives "/sd/maps", and a trailing slash is removed.
     */
    public static String normalizePathPrefix(String path, String prefix)
    {
        String cleaned = path.substring(prefix.length()); // Remove prefix
        String[] parts = cleaned.split("/");
        StringBuilder result = new StringBuilder();

        for (String part : parts) {
            if (!part.isEmpty()) {
                if (result.length() > 0) result.append("/");
                result.append(part);
            }
        }
        return prefix + result.toString();
    }

}
