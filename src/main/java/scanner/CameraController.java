/*
 * Keeps CaptureManager's camera, decoding and lifecycle handling, and changes only where a decoded
 * result goes.
 */
package scanner;

import android.app.Activity;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import barcode.BarcodeListener;

/**
 * zxing-android-embedded's CaptureManager, except that a decoded barcode goes to the screen's
 * BarcodeListener instead of finishing the activity with the library's result intent.
 */
public class CameraController extends CaptureManager {

    private final BarcodeListener listener;

    public CameraController(Activity activity, DecoratedBarcodeView barcodeView, BarcodeListener listener) {
        super(activity, barcodeView);
        this.listener = listener;
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        if (listener != null) {
            listener.onBarcodeResult(rawResult.getText(), rawResult.getBarcodeFormat());
        }
    }
}
