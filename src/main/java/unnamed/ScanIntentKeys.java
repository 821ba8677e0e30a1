package unnamed;

import com.google.zxing.integration.android.IntentIntegrator;

/** Request code of the zxing scanner (49374, CityGuide.REQ_QR_SCAN). */
public final class ScanIntentKeys {
    public static int requestCode = IntentIntegrator.REQUEST_CODE;
}
