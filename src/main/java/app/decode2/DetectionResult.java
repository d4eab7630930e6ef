/*
 * Holds one detected row: an index, its bit values, and two points at the given x scanlines on a
 * shared y scanline. Equality and hashing use only the index, so two results with the same index
 * but different bits or points are treated as duplicates in sets and maps.
 */
package app.decode2;

import com.google.zxing.ResultPoint;

public final class DetectionResult {

  private final int index;
  private final ResultPoint[] points;
  private final int[] bits;

  public DetectionResult(int index, int[] bits, int xScanline0, int xScanline1, int yScanlines) {
    this.index = index;
    this.bits = bits;
    // Both points share the y value, marking the start and end of the scanned row.
    points = new ResultPoint[] {new ResultPoint(xScanline0, yScanlines), new ResultPoint(xScanline1, yScanlines)};
  }

  public ResultPoint[] getPoints() {
    return points;
  }

  public int[] getBits() {
    return bits;
  }

  public int getIndex() {
    return index;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DetectionResult)) {
      return false;
    }
    DetectionResult theOther = (DetectionResult) o;
    return index == theOther.index;
  }

  @Override
  public int hashCode() {
    return index;
  }
}
