/*
 * Decodes a MaxiCode symbol only from a pure, unrotated image. It resamples the black pixels
 * inside the image's enclosing rectangle into the fixed module grid and passes that grid to
 * ZXing's MaxiCode Decoder. Any other input is rejected as not found. The decoded text, raw bytes
 * and error-correction level are copied into a Result that has no location points.
 */
package barcode.maxicode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

public final class MaxiCodeReader implements Reader {
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    // Samples a 30x33 module grid from the enclosing rectangle; odd rows are offset by half a module.
    private static BitMatrix extractBitMatrix(BitMatrix image) throws NotFoundException {
        int[] enclosingRectangle = image.getEnclosingRectangle();
        // A null enclosing rectangle means the image has no black pixels, so there is nothing to
        // sample.
        if (enclosingRectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        int left = enclosingRectangle[0];
        int top = enclosingRectangle[1];
        int width = enclosingRectangle[2];
        int height = enclosingRectangle[3];
        BitMatrix bits = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++) {
            // The row centre is found by integer division. For example, with a height of 330 and
            // y=0, (0 + 165) / 33 gives 5, so the sample is taken 5 pixels below the top.
            int iy = (y * height + height / 2) / 33 + top;
            for (int x = 0; x < 30; x++) {
                // Odd rows add half a module width. For example, with a width of 300 and x=0, an
                // even row samples at (0 + 150) / 30 = 5, while an odd row samples at (0 + 150 +
                // 150) / 30 = 10.
                int ix = (x * width + width / 2 + (y & 1) * width / 2) / 30 + left;
                if (image.get(ix, iy)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap) throws NotFoundException, ChecksumException, FormatException {
        return decode(binaryBitmap, null);
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> map) throws NotFoundException, ChecksumException, FormatException {
        // Without the PURE_BARCODE hint the reader always fails, because it has no way to locate a
        // symbol inside a larger scene.
        if (map == null || !map.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.getNotFoundInstance();
        }
        DecoderResult decode = this.decoder.decode(extractBitMatrix(binaryBitmap.getBlackMatrix()), map);
        // NO_POINTS is a shared empty array, since the symbol's position in the image is never
        // computed.
        Result result = new Result(decode.getText(), decode.getRawBytes(), NO_POINTS, BarcodeFormat.MAXICODE);
        String errorCorrectionLevel = decode.getECLevel();
        if (errorCorrectionLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, errorCorrectionLevel);
        }
        return result;
    }

    @Override
    public void reset() {
    }
}
