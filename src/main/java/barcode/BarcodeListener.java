/*
 * The format is ZXing's BarcodeFormat enum value, so a receiver can tell code types apart.
 */
package barcode;

import com.google.zxing.BarcodeFormat;

/**
 * Receives the text and format of each barcode the scanner decodes.
 */
public interface BarcodeListener {
    void onBarcodeResult(String result, BarcodeFormat format);
}
