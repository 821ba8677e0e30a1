package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Collections;

/** QR code display and scanning, plus a one-column content query for StorageHelper. */
public final class QrCodes {

    /** Status bar height in pixels, kept out of the space given to a QR image. */
    public static int statusBarHeight;

    public static void setStatusBarHeight(Activity activity, int px) {
        statusBarHeight = px;
    }

    /** Shows text as a square QR image filling most of the screen below the status bar. */
    public static void show(Activity activity, String text) {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        int size = Math.min(screen.widthPixels, screen.heightPixels - statusBarHeight) * 4 / 5;
        try {
            ImageView image = new ImageView(activity);
            // UTF-8 so that non-Latin text (e.g. Cyrillic) survives the encoding.
            image.setImageBitmap(new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
            new AlertDialog.Builder(activity).setView(image).setPositiveButton(android.R.string.ok, null).show();
        } catch (Exception e) {
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the zxing scanner as IntentIntegrator.initiateScan does (not called itself: its
     * Fragment overloads need androidx.fragment); the result comes back with request code 49374.
     */
    public static void scan(Activity activity, String prompt) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class).setAction(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.FORMATS, IntentIntegrator.QR_CODE).putExtra(Intents.Scan.PROMPT_MESSAGE, prompt)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET),
                IntentIntegrator.REQUEST_CODE);
    }

    /** Value of one column of the single row at uri, or null when the query fails or finds nothing. */
    public static String queryString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
