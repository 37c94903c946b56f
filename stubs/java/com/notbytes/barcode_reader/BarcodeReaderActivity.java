// Stand-in for the barcode-reader library (com.notbytes.barcode_reader): only the result key under
// which a scanning screen returns the captured com.google.android.gms.vision.barcode.Barcode in its
// result Intent. The camera is a device, so no scanning screen is provided here.
package com.notbytes.barcode_reader;

public final class BarcodeReaderActivity {

    public static final String KEY_CAPTURED_BARCODE = "key_captured_barcode";

    private BarcodeReaderActivity() {
    }
}
