package app.qrcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import java.util.List;
import java.util.Map;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import com.google.zxing.qrcode.detector.Detector;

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

/**
 * This implementation can detect and decode QR Codes in an image.
 */
public class QrCodeReader implements Reader
{

  /**
   * Shared zero-length array, since pure-barcode decoding finds no corner points.
   */
  private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a QR code in an image.
   *
   * @return the decoded result
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException
  {
    // Null hints select the detector path, not the pure-barcode path.
    return decode(image, null);
  }

  @Override
  public final Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
          throws NotFoundException, ChecksumException, FormatException
  {

    DecoderResult decoderResult;
    ResultPoint[] points;
    // With PURE_BARCODE present, its value is never read; the image must hold only an unrotated,
    // square code.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE))
    {

      BitMatrix bits = extractPureBits(image.getBlackMatrix());
      decoderResult = decoder.decode(bits, hints);
      points = EMPTY_POINTS;
    }
    else
    {

      DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
      decoderResult = decoder.decode(detectorResult.getBits(), hints);
      points = detectorResult.getPoints();
    }

    // When the code only decoded as a mirror image, the metadata reorders the detector points to
    // match.
    if (decoderResult.getOther() instanceof QRCodeDecoderMetaData)
    {
      ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
    }

    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null)
    {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null)
    {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    if (decoderResult.hasStructuredAppend())
    {
      result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
      result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
    }
    return result;
  }

  @Override
  public void reset()
  {
    // do nothing
  }

  /**
   * Reads the bits of a code in a "pure" image -- that is, an image which contains
   * only an unrotated, unskewed, square code with some white border around it.
   */
  private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException
  {

    // These are null when the image has no black pixel at all.
    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null)
    {
      throw NotFoundException.getNotFoundInstance();
    }

    // Measured from the top-left corner along the diagonal, which must cross the corner finder
    // pattern.
    float moduleSize = moduleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];
    if (left >= right || top >= bottom)
    {
      throw NotFoundException.getNotFoundInstance();
    }

    // Width is forced to equal height, and the new right edge must still lie inside the image.
    if (bottom - top != right - left)
    {
      // Assume it's a square, so use height as the width
      right = left + (bottom - top);
      if (right >= image.getWidth())
      {
        throw NotFoundException.getNotFoundInstance();
      }
    }

    // For example, 63 pixels at 3 pixels per module gives 21 modules.
    int matrixWidth = Math.round((right - left + 1) / moduleSize);
    int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
    if (matrixWidth <= 0 || matrixHeight <= 0)
    {
      throw NotFoundException.getNotFoundInstance();
    }
    if (matrixHeight != matrixWidth)
    {
      // Only possibly decode square regions
      throw NotFoundException.getNotFoundInstance();
    }

    // Push in the "border" by half the module width so that we start
    // sampling in the middle of the module.
    int nudge = (int) (moduleSize / 2.0f);
    // With a module size of 3, the nudge is 1 pixel.
    top += nudge;
    left += nudge;

    // But careful that this does not sample off the edge
    // "right" is the farthest-right valid pixel location -- right+1 is not necessarily
    // This is positive by how much the inner x loop below would be too large
    int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
    // The last sample column is left + (int)((matrixWidth - 1) * moduleSize), and it must not pass
    // right. Pulling back by at most the nudge keeps every sample inside the code.
    if (nudgedTooFarRight > 0)
    {
      if (nudgedTooFarRight > nudge)
      {
        // Neither way fits; abort
        throw NotFoundException.getNotFoundInstance();
      }
      left -= nudgedTooFarRight;
    }
    // See logic above
    int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
    if (nudgedTooFarDown > 0)
    {
      if (nudgedTooFarDown > nudge)
      {
        // Neither way fits; abort
        throw NotFoundException.getNotFoundInstance();
      }
      top -= nudgedTooFarDown;
    }

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++)
    {
      // Each sample lands near the middle of a module because of the nudge applied above.
      int iOffset = top + (int) (y * moduleSize);
      for (int x = 0; x < matrixWidth; x++)
      {
        if (image.get(left + (int) (x * moduleSize), iOffset))
        {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  /**
   * Walks diagonally from the top-left black pixel through the finder pattern's 1:1:3:1:1 runs.
   * The fifth colour change falls just past its 7 modules, so a 21-pixel walk gives 3 pixels per
   * module.
   */
  private static float moduleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException
  {
    int height = image.getHeight();
    int width = image.getWidth();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    boolean inBlack = true;
    int transitions = 0;
    while (x < width && y < height)
    {
      if (inBlack != image.get(x, y))
      {
        if (++transitions == 5)
        {
          break;
        }
        inBlack = !inBlack;
      }
      x++;
      y++;
    }
    // Reaching an image edge first means no full finder pattern was found.
    if (x == width || y == height)
    {
      throw NotFoundException.getNotFoundInstance();
    }
    return (x - leftTopBlack[0]) / 7.0f;
  }

}
