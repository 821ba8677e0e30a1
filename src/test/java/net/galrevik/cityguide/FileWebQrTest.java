/*
 * Covers the app's file, document, media, web and QR commands under Robolectric. go() registers a
 * content provider under the "docs" authority, starts the activity, empties the started-activity
 * queue and sends the commands. answer() then takes the next activity the app started and hands it
 * a result, as a picker, the camera or a scanner would. Results come from engineCalls(), from the
 * file-list dialog through list(), entries(), click() and button(), or from streams registered
 * with the shadow content resolver. The HTTP test runs a local HttpServer that echoes each
 * request, and the QR test decodes the shown bitmap with ZXing.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.*;
import android.widget.*;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import unnamed.*;

/** Files, documents and media; WebView and HttpRequest; QR codes. */
@RunWith(RobolectricTestRunner.class)
public class FileWebQrTest extends AppRun {
    /**
     * The app's data folder, CityGuide.externalPath, set by go() once the activity has started.
     */
    File data;

    /** content://docs/PATH has _data PATH; its streams are registered with the resolver. */
    public static class Docs extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Each query answers one row whose _data is the URI path, leading slash included, whatever
         * the projection or selection.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {u.getPath()});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The stream registered here is what the app reads when it opens the URI, while the Docs
     * provider supplies its _data path.
     */
    Uri doc(String path, String text) {
        Uri uri = Uri.parse("content://docs/" + path);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        return uri;
    }

    File file(String path, String text) throws Exception {
        // An absolute path is used as given, and a relative one is taken under the data folder,
        // which go() must already have set.
        File f = new File(path.startsWith("/") ? "" : data.getPath(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    void go(String... commands) {
        Robolectric.setupContentProvider(Docs.class, "docs");
        start();
        data = new File(CityGuide.externalPath);
        while (shadowOf(app).getNextStartedActivity() != null);
        // Activities started during launch were drained just above, so the next one answer() takes
        // is the one these commands start.
        engine(commands);
    }

    /** The system answers the activity the app started for a result. */
    Intent answer(int code, Intent result) {
        // The app must have started an activity; the result is delivered to it, and pump() lets
        // the app react before the caller checks anything.
        Intent asked = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).receiveResult(asked, code, result);
        pump();
        return asked;
    }

    /**
     * Keeps only the calls to the named callback whose text contains part.
     */
    static List<String> calls(String name, String part) {
        return engineCalls(name).stream().filter(c -> c.contains(part)).collect(Collectors.toList());
    }

    /**
     * The file list inside the most recent dialog.
     */
    ListView list() { return ShadowDialog.getLatestDialog().findViewById(com.geophone.ecdis.R.id.fileList); }

    List<Object> entries() {
        List<Object> e = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) e.add(list().getItemAtPosition(i));
        return e;
    }

    /**
     * Clicks an entry by its text, which has to be present in the list.
     */
    void click(String entry) {
        shadowOf(list()).performItemClick(entries().indexOf(entry));
        pump();
    }

    /**
     * Clicks a button of the latest dialog, then idles the main looper so its handlers run.
     */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void selectFileDlgBrowsesFiltersAndHandsThePickOn() throws Exception {
        // Files go under the first storage root the app reports, so the dialog can list them.
        File root = new File("/" + LocaleCheck.getStorageRoots(RuntimeEnvironment.getApplication())[0]);
        file(root + "/Routes/a.gpx", "<gpx/>");
        file(root + "/Routes/b.txt", "b");
        // The ".GPX" filter matches a.gpx regardless of case and hides b.txt; folders appear in
        // brackets, with ".." first.
        go("SelectFileDlg .GPX");
        click("[ Routes ]");
        assertEquals(Arrays.asList("..", "a.gpx"), entries());
        // The neutral button goes back to a listing of the storage root's folders.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(entries().containsAll(Arrays.asList("..", "[ Android ]", "[ Routes ]")));
        click("[ Routes ]");
        // Picking a.gpx sends its content, its length 6 and its name; closing the dialog with the
        // negative button, or by cancelling it, sends null with length 0 each time.
        click("a.gpx");
        engine("SelectFileDlg");
        button(DialogInterface.BUTTON_NEGATIVE);
        engine("SelectFileDlg");
        ShadowDialog.getLatestDialog().cancel();
        pump();
        assertEquals(Arrays.asList("OnRoutesData(<gpx/>, 6, a.gpx)", "OnRoutesData(null, 0, *)", "OnRoutesData(null, 0, *)"),
                engineCalls("OnRoutesData"));
        // With storage unmounted, the dialog lists nothing.
        ShadowEnvironment.setExternalStorageState("unknown"); // no storage volume mounted
        engine("SelectFileDlg");
        assertTrue(entries().isEmpty());
    }

    @Test
    public void documentsSendTheirBytesOrACancel() throws Exception {
        go("LoadGPXData");
        // Result code -1 is RESULT_OK and 0 is RESULT_CANCELED; LoadGPXData accepts r.GPX but
        // refuses the .plt document with a toast, and the refusal is sent as null with length 0.
        answer(-1, new Intent().setData(doc("r.GPX", "<gpx/>")));
        engine("LoadGPXData");
        answer(-1, new Intent().setData(doc("d/r.plt", "plt")));
        assertEquals("File extension .GPX required", latestToast());
        engine("LoadRouteData");
        // A cancelled pick sends the same null.
        answer(0, null);
        engine("LoadRouteData");
        Uri piped = Uri.parse("content://docs/p.txt"); // a stream that has only part of it at hand
        shadowOf(app.getContentResolver()).registerInputStream(piped,
                new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("cd".getBytes())));
        // The two halves come from separate reads, so the app has to read to the end to send all
        // four bytes.
        answer(-1, new Intent().setData(piped));
        assertEquals(Arrays.asList("OnRoutesData(<gpx/>, 6, r.GPX)", "OnRoutesData(null, 0, *)", "OnRoutesData(null, 0, *)",
                "OnRoutesData(abcd, 4, p.txt)"), engineCalls("OnRoutesData"));
    }

    @Test
    public void exportCopiesIntoTheCreatedDocumentAndDropsOnlyTmpFiles() throws Exception {
        go();
        // tmp lies in a Tmp folder inside the data folder, and kept lies directly in the data
        // folder.
        File tmp = file("Tmp/t.gpx", "track"), kept = file("k.gpx", "file");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uri doc = Uri.parse("content://docs/o");
        shadowOf(app.getContentResolver()).registerOutputStream(doc, out);
        // ExportTrack opens a create-document request titled with the file name, then copies the
        // file into the document the result names.
        engine("ExportTrack " + tmp);
        assertEquals("t.gpx", answer(-1, new Intent().setData(doc)).getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("track", out.toString());
        assertFalse(tmp.exists());
        engine("ExportFile " + kept);
        answer(-1, new Intent().setData(doc));
        // The same output stream is registered for doc, so the second copy is appended: "track"
        // then "file".
        assertEquals("trackfile", out.toString());
        // Only the file from the Tmp folder was removed after its export.
        assertTrue(kept.exists());
    }

    @Test
    public void showPdfViewsTheFileThroughTheFileProvider() throws Exception {
        go();
        engine("ShowPDF " + data + "/m.pdf");
        Intent view = shadowOf(app).getNextStartedActivity();
        // The URI places the absolute path under the provider's "root" path, and the viewer gets
        // read permission and no other flag.
        assertEquals("content://com.geophone.ecdis.provider/root" + data + "/m.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }

    @Test
    public void galleryPickIsCopiedIntoTheDataFolderWhenOpenGLIsReady() throws Exception {
        go("GetMediaFile");
        answer(-1, new Intent().setData(doc("DCIM/p.jpg", "jpeg")));
        // Copying the picked item is announced by toast, and its command carries a "*" prefix and
        // waits for OpenGLReady.
        assertEquals("Copying media-file...", latestToast());
        engine("OpenGLReady");
        assertEquals(Arrays.asList("OnExtCommand(cgcmd mediafile *" + data + "/p.jpg)"), calls("OnExtCommand", "mediafile"));
        // The 4-byte stream "jpeg" has been copied to p.jpg in the data folder.
        assertEquals(4, new File(data, "p.jpg").length());
    }

    @Test
    public void cameraAsksPermissionThenSendsThePhotoUnlessCancelled() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "cam";
        // Registers a capture activity so the camera intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The other permissions are granted beforehand so that the first activity answered is the
        // CAMERA request.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        go("GetCameraFile");
        String[] permission = {android.Manifest.permission.CAMERA};
        shadowOf(app).grantPermissions(permission);
        // new int[1] holds 0, which is PERMISSION_GRANTED.
        answer(-1, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permission)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[1]));
        // The photo is written where the app expects it, under a photo- name in FileCache, before
        // the capture result arrives.
        String photo = file(CityGuide.photoPath, "jpeg").getPath();
        assertTrue(photo.startsWith(data + "/FileCache/photo-"));
        answer(-1, null);
        // The second capture is cancelled and adds no command, so only one mediafile command goes
        // out after the next OpenGLReady.
        engine("OpenGLReady", "GetCameraFile");
        answer(0, null);
        engine("OpenGLReady");
        assertEquals(Arrays.asList("OnExtCommand(cgcmd mediafile " + photo + ")"), calls("OnExtCommand", "mediafile"));
    }

    /**
     * Each method of the proxy returns the parsed Uri, so it answers only calls to getUrl
     * correctly.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    @Test
    public void webViewDialogGoesBackAndClosesOnThePortalHost() {
        go("WebView http://127.0.0.1/a");
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        ShadowWebView web = shadowOf(dialog.webView);
        // The back button stays disabled until the history says the view can go back.
        assertEquals("http://127.0.0.1/a", web.getLastLoadedUrl());
        assertFalse(dialog.backButton.isEnabled());
        web.setCanGoBack(true);
        web.getWebViewClient().doUpdateVisitedHistory(dialog.webView, "http://127.0.0.1/b", false);
        dialog.backButton.performClick();
        assertEquals(1, web.getGoBackInvocations());
        // A page on the same local host stays inside the dialog.
        web.getWebViewClient().shouldOverrideUrlLoading(dialog.webView, request("http://127.0.0.1/c"));
        assertTrue(dialog.isShowing());
        // The portal host, written in mixed case, closes the dialog and reports OnCloseWebView
        // once.
        web.getWebViewClient().shouldOverrideUrlLoading(dialog.webView, request("https://Portal.Example.com/"));
        assertFalse(dialog.isShowing());
        assertEquals(1, engineCalls("OnCloseWebView").size());
    }

    @Test
    public void httpRequestsReturnBodyAndStatusOrFailure() throws Exception {
        // Port 0 lets the system pick a free port; the handler echoes the method, URI and Range
        // header, so the body length shows what was sent: "DELETE /a null" is 14 bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            byte[] body = (x.getRequestMethod() + " " + x.getRequestURI() + " " + range).getBytes();
            // The status is 404 for /no, 206 when a Range header came, and 200 otherwise.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/no") ? 404 : range != null ? 206 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Request 8 names no method and is sent as GET with "0-3" as its Range header, while the
        // numbers "0 0" and "1 2" add no Range.
        go("HttpRequest 7 DELETE " + url + "/a 0 0", "HttpRequest 8 " + url + "/b 0-3", "HttpRequest 9 GET " + url + "/no 1 2");
        // The requests finish on other threads, so the main looper is pumped up to 50 times until
        // three answers are in.
        for (int i = 0; i < 50 && engineCalls("OnHttpRequestData").size() < 3; i++) pump();
        server.stop(0);
        // With the server stopped, the request fails and reports null, -1 and 0.
        engine("HttpRequest 10 " + url + "/a");
        for (int i = 0; i < 50 && engineCalls("OnHttpRequestData").size() < 4; i++) pump();
        // Compared as sets because the requests may finish in any order.
        assertEquals(new HashSet<>(Arrays.asList("OnHttpRequestData(7, DELETE /a null, 200, 14)",
                "OnHttpRequestData(8, GET /b 0-3, 206, 10)", "OnHttpRequestData(9, GET /no null, 404, 12)",
                "OnHttpRequestData(10, null, -1, 0)")), new HashSet<>(engineCalls("OnHttpRequestData")));
    }

    @Test
    public void showQRCodeShowsTheTextAsAQrImage() throws Exception {
        // The text includes non-ASCII characters, so the QR encoding has to carry them intact.
        go("ShowQRCode \u041f\u0440\u0438\u0432\u0435\u0442 1");
        ImageView image = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // The bitmap's ARGB pixels go to ZXing, which has to read back the exact text.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442 1", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
    }

    @Test
    public void scanQRCodeSendsTheScannedTextUnlessCancelled() {
        go("ScanQRCode");
        // A successful scan returns T1; the scan intent itself is checked for its prompt and
        // target activity.
        Intent scan = answer(-1, new Intent().putExtra("SCAN_RESULT", "T1"));
        assertEquals("Scan QR code", scan.getStringExtra("PROMPT_MESSAGE"));
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        engine("ScanQRCode");
        answer(0, null);
        // Only the scan that returned T1 sends OnReapplicate; the cancelled scan sends nothing.
        assertEquals(Arrays.asList("OnReapplicate(~qrcodeString:T1, -1, 0)"), calls("OnReapplicate", "qrcode"));
    }
}
