/*
 * Decodes PDF417 barcodes with ZXing: the detector finds candidate symbols, each set of corner
 * points is decoded into a Result carrying the error-correction level and, when present, extra
 * metadata, and decode returns the first result. The codeword width bounds given to the scanning
 * decoder come from horizontal distances between detector points.
 */
package barcode.pdf417;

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
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {

    /**
     * decode passes false for multi_barcode, asking the detector for a single symbol; points 4 to
     * 7 go to PDF417ScanningDecoder.decode as the top-left, bottom-left, top-right and
     * bottom-right image corners.
     */
    private static Result[] decodeAll(BinaryBitmap image, Map hints, boolean multi_barcode) throws NotFoundException, FormatException, ChecksumException {
        List<Result> results = new ArrayList();
        PDF417DetectorResult detectorResult = Detector.detect(image, hints, multi_barcode);
        Iterator iterator = detectorResult.getPoints().iterator();
        while (iterator.hasNext()) {
            ResultPoint[] points = (ResultPoint[]) iterator.next();
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minRowWidth(points), maxRowWidth(points));
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            // The cast requires the decoder's extra object to be null or a Pdf417Options; only a
            // non-null one is attached.
            Pdf417Options extraMetadata = (Pdf417Options) decoderResult.getOther();
            if (extraMetadata != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, extraMetadata);
            }
            results.add(result);
        }
        return (Result[]) results.toArray(new Result[results.size()]);
    }

    /**
     * Takes the widest of four horizontal distances, with the pairs ending at points 2 and 3
     * scaled by 17/18 in integer arithmetic; distances 90, 72, 80 and 60 give max(90, 68, 80, 56)
     * = 90. A missing point counts as 0.
     */
    private static int maxRowWidth(ResultPoint[] p) {
        return Math.max(Math.max(pixelDistance(p[0], p[4]), (pixelDistance(p[6], p[2]) * 17) / 18), Math.max(pixelDistance(p[1], p[5]), (pixelDistance(p[7], p[3]) * 17) / 18));
    }

    /**
     * The cast truncates the fractional distance, so 12.9 pixels becomes 12.
     */
    private static int pixelDistance(ResultPoint a, ResultPoint b) {
        if (a == null || b == null) {
            return 0;
        }
        return (int) Math.abs(a.getX() - b.getX());
    }

    /**
     * Mirror of maxRowWidth using the minimum: distances 90, 72, 80 and 60 give min(90, 68, 80,
     * 56) = 56. For the unscaled pairs a missing point gives Integer.MAX_VALUE and so is never the
     * minimum.
     */
    private static int minRowWidth(ResultPoint[] p) {
        return Math.min(Math.min(minDistance(p[0], p[4]), (minDistance(p[6], p[2]) * 17) / 18), Math.min(minDistance(p[1], p[5]), (minDistance(p[7], p[3]) * 17) / 18));
    }

    private static int minDistance(ResultPoint a, ResultPoint b) {
        if (a == null || b == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(a.getX() - b.getX());
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException, ChecksumException {
        // An empty or null first result becomes NotFoundException rather than a null return.
        Result[] results = decodeAll(image, hints, false);
        if (results == null || results.length == 0 || results[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return results[0];
    }

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
        return decode(image, null);
    }

    @Override
    public void reset() {
    }
}
