package unnamed;

import android.content.Intent;

/** Result of a QR scan as CityGuide reads it from the scanner's extras; contents is null on cancel. */
public final class ScanResult {

    public final String contents;

    public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
            String errorCorrectionLevel, String barcodeImagePath, Intent originalIntent) {
        this.contents = contents;
    }
}
