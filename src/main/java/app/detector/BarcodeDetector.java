/*
 * Finds a barcode-like square or rectangle in a BitMatrix and resamples it into a grid of modules.
 * WhiteRectangleDetector supplies four corners. The count of black/white transitions along each
 * side then picks the two sides with the fewest transitions, and the corner they share becomes the
 * pivot. The corner that lies on neither of those sides is moved to a better fourth-corner
 * estimate, and the transition counts from the known corners to it set the grid width and height.
 * Every helper reads the same image held in bitMatrix.
 */
package app.detector;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

public final class BarcodeDetector {

    /**
     * Source image: it is scanned for transitions, used for bounds checks and sampled by
     * GridSampler.
     */
    private final BitMatrix bitMatrix;
    private final WhiteRectangleDetector finder;

    /**
     * The WhiteRectangleDetector constructor can throw NotFoundException, which propagates to the
     * caller before any detection is done.
     */
    public BarcodeDetector(BitMatrix bitMatrix) throws NotFoundException {
        this.bitMatrix = bitMatrix;
        this.finder = new WhiteRectangleDetector(bitMatrix);
    }

    /**
     * Builds two candidates for the fourth corner, each by moving bottomRight about one module
     * further: one along the bottomLeft→bottomRight direction, the other along
     * topRight→bottomRight. Module length is a side's pixel length divided by moduleSize. If only
     * one candidate lies inside the image, that one is returned, and null is returned when neither
     * does.
     */
    private ResultPoint estimateAlignmentPoint(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int moduleSize) {
        float sizeTopToRight = distance(topLeft, topRight) / (float) moduleSize;
        int dimension = distance(bottomLeft, bottomRight);
        float aa = bottomRight.getX() - bottomLeft.getX();
        float ab = (bottomRight.getY() - bottomLeft.getY()) / (float) dimension;
        ResultPoint alignmentPoint = new ResultPoint(bottomRight.getX() + aa / (float) dimension * sizeTopToRight, bottomRight.getY() + ab * sizeTopToRight);
        float sizeTopToBottom = distance(topLeft, bottomLeft) / (float) moduleSize;
        int dimension2 = distance(topRight, bottomRight);
        float ba = bottomRight.getX() - topRight.getX();
        float bb = (bottomRight.getY() - topRight.getY()) / (float) dimension2;
        ResultPoint alignmentPoint2 = new ResultPoint(bottomRight.getX() + ba / (float) dimension2 * sizeTopToBottom, bottomRight.getY() + bb * sizeTopToBottom);
        if (!isInBounds(alignmentPoint)) {
            if (isInBounds(alignmentPoint2)) {
                return alignmentPoint2;
            }
            return null;
        } else if (!isInBounds(alignmentPoint2)) {
            return alignmentPoint;
        } else {
            // When both candidates are in bounds, the one whose transition counts from bottomLeft
            // and from topRight are closer to each other is chosen, and a tie goes to the first
            // candidate.
            int i = Math.abs(sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint).getCount() - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint).getCount());
            int i2 = Math.abs(sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint2).getCount() - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint2).getCount());
            if (i <= i2) {
                return alignmentPoint;
            }
            return alignmentPoint2;
        }
    }

    /**
     * Same two-candidate construction, but with separate module counts for the two directions, for
     * rectangles.
     */
    private ResultPoint estimateAlignmentPointCorrected(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int sizeX, int sizeY) {
        float sizeTopToRight = distance(topLeft, topRight) / (float) sizeX;
        int dimension = distance(bottomLeft, bottomRight);
        float aa = bottomRight.getX() - bottomLeft.getX();
        float ab = (bottomRight.getY() - bottomLeft.getY()) / (float) dimension;
        ResultPoint alignmentPoint = new ResultPoint(bottomRight.getX() + aa / (float) dimension * sizeTopToRight, bottomRight.getY() + ab * sizeTopToRight);
        float sizeTopToBottom = distance(topLeft, bottomLeft) / (float) sizeY;
        int dimension2 = distance(topRight, bottomRight);
        float ba = bottomRight.getX() - topRight.getX();
        float bb = (bottomRight.getY() - topRight.getY()) / (float) dimension2;
        ResultPoint alignmentPoint2 = new ResultPoint(bottomRight.getX() + ba / (float) dimension2 * sizeTopToBottom, bottomRight.getY() + bb * sizeTopToBottom);
        if (!isInBounds(alignmentPoint)) {
            if (isInBounds(alignmentPoint2)) {
                return alignmentPoint2;
            }
            return null;
        } else if (!isInBounds(alignmentPoint2)) {
            return alignmentPoint;
        } else {
            // A candidate is scored by how far its transition counts from bottomLeft and topRight
            // are from sizeX and sizeY, and the lower score wins. For example, with sizeX 20 and
            // sizeY 12, counts of 19 and 12 score 1, which beats counts of 22 and 10, which score
            // 4.
            int i = Math.abs(sizeX - sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint).getCount()) + Math.abs(sizeY - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint).getCount());
            int i2 = Math.abs(sizeX - sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint2).getCount()) + Math.abs(sizeY - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint2).getCount());
            if (i <= i2) {
                return alignmentPoint;
            }
            return alignmentPoint2;
        }
    }

    /**
     * Euclidean distance rounded to the nearest whole pixel.
     */
    private static int distance(ResultPoint a, ResultPoint b) {
        return MathUtils.round(ResultPoint.distance(a, b));
    }

    /**
     * Adds one to a point's tally and starts it at 1 on first sight. Points that compare equal
     * share a key.
     */
    private static void incrementCount(Map<ResultPoint, Integer> table, ResultPoint point) {
        Integer existingValue = table.get(point);
        table.put(point, existingValue == null ? 1 : 1 + existingValue);
    }

    /**
     * Accepts x in [0, width) and y in (0, height).
     */
    private boolean isInBounds(ResultPoint point) {
        return point.getX() >= 0.0f && point.getX() < bitMatrix.getWidth() && point.getY() > 0.0f && point.getY() < bitMatrix.getHeight();
    }

    /**
     * The four source points are paired in argument order with the grid corners (0.5,0.5),
     * (dimX-0.5,0.5), (dimX-0.5,dimY-0.5) and (0.5,dimY-0.5): topLeft, bottomRight, bottomLeft and
     * topRight. The 0.5 offsets sample each module at its centre, and GridSampler throws
     * NotFoundException if a sample falls outside the image.
     */
    private static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int dimensionX, int dimensionY) throws NotFoundException {
        return GridSampler.getInstance().sampleGrid(image, dimensionX, dimensionY, 0.5f, 0.5f, dimensionX - 0.5f, 0.5f, dimensionX - 0.5f, dimensionY - 0.5f, 0.5f, dimensionY - 0.5f, topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY(), topRight.getX(), topRight.getY());
    }

    // Counts the black/white transitions along the line between two points (Bresenham walk).
    private Transition sizeOfBlackWhiteBlackRun(ResultPoint from, ResultPoint to) {
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        // For steep lines the axes are swapped so the loop always steps along the longer axis, and
        // the reads swap them back.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            int temp2 = toX;
            toX = toY;
            toY = temp2;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int error = (-dx) / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        int x = fromX;
        int y = fromY;
        // The start pixel sets the initial colour, so only changes after it are counted. Along
        // black, black, white, white, black that gives 2.
        boolean inBlack = bitMatrix.get(steep ? y : x, steep ? x : y);
        // The loop stops before the end pixel, and it also breaks early if y reaches its end
        // before x does.
        for (; x != toX; x += xstep) {
            boolean isBlack = bitMatrix.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return new Transition(from, to, transitions);
    }

    public DetectorResult detect() throws NotFoundException {
        // Corners are read back by index from the detector's result, which has four points.
        ResultPoint[] patternInfo = this.finder.detect();
        ResultPoint topLeft = patternInfo[0];
        ResultPoint topRight = patternInfo[1];
        ResultPoint bottomLeft = patternInfo[2];
        ResultPoint bottomRight = patternInfo[3];
        List<Transition> transitions = new ArrayList<>(4);
        transitions.add(sizeOfBlackWhiteBlackRun(topLeft, topRight));
        transitions.add(sizeOfBlackWhiteBlackRun(topLeft, bottomLeft));
        transitions.add(sizeOfBlackWhiteBlackRun(topRight, bottomRight));
        transitions.add(sizeOfBlackWhiteBlackRun(bottomLeft, bottomRight));
        // Sorted ascending by transition count, so the first two are the sides with the fewest
        // transitions.
        Collections.sort(transitions, new TransitionComparator());
        Transition firstTransition = transitions.get(0);
        Transition secondTransition = transitions.get(1);
        Map<ResultPoint, Integer> pointCount = new HashMap<>();
        incrementCount(pointCount, firstTransition.getFrom());
        incrementCount(pointCount, firstTransition.getTo());
        incrementCount(pointCount, secondTransition.getFrom());
        incrementCount(pointCount, secondTransition.getTo());
        ResultPoint pivotPoint = null;
        ResultPoint pointOne = null;
        ResultPoint pointTwo = null;
        // The corner shared by both of those sides is counted twice and becomes the pivot, and the
        // two remaining endpoints fill pointOne and pointTwo.
        for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
            ResultPoint point = entry.getKey();
            Integer value = entry.getValue();
            if (value.intValue() == 2) {
                pivotPoint = point;
            } else if (pointOne == null) {
                pointOne = point;
            } else {
                pointTwo = point;
            }
        }
        // If the two chosen sides are opposite each other, no point reaches a count of 2 and the
        // pivot stays null, so detection fails here.
        if (pointOne == null || pivotPoint == null || pointTwo == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint[] barcodeCorners = {pointOne, pivotPoint, pointTwo};
        ResultPoint.orderBestPatterns(barcodeCorners);
        // Read back by index after ResultPoint.e; the names follow position, not the variables that went
        // in.
        ResultPoint pivotPoint2 = barcodeCorners[0];
        // orderBestPatterns puts the point that lies between the other two, the one opposite the
        // longest of the three distances, at index 1.
        ResultPoint pointOne2 = barcodeCorners[1];
        ResultPoint pointTwo2 = barcodeCorners[2];
        // Takes the first detector corner, in the order topLeft, topRight, bottomLeft, that is not
        // an endpoint of the two chosen sides, and falls back to bottomRight. This is the corner
        // that gets re-estimated.
        ResultPoint oppositePoint = topLeft;
        if (pointCount.containsKey(oppositePoint)) {
            if (!pointCount.containsKey(topRight)) {
                oppositePoint = topRight;
            } else {
                oppositePoint = !pointCount.containsKey(bottomLeft) ? bottomLeft : bottomRight;
            }
        }
        int dimensionTop = sizeOfBlackWhiteBlackRun(pointTwo2, oppositePoint).getCount();
        int dimensionSide = sizeOfBlackWhiteBlackRun(pivotPoint2, oppositePoint).getCount();
        // Odd counts are rounded up to even and then increased by 2. For example, 17 becomes 18
        // and then 20, and 20 becomes 22.
        if ((dimensionTop & 1) == 1) {
            dimensionTop++;
        }
        int dimensionTop2 = dimensionTop + 2;
        if ((dimensionSide & 1) == 1) {
            dimensionSide++;
        }
        dimensionSide += 2;
        BitMatrix bits;
        // The shape is treated as rectangular when one dimension is at least 7/4 of the other.
        // With 12 and 22, 22×4 = 88 ≥ 12×7 = 84, so it is rectangular, while 16 and 20 is treated
        // as square.
        if (dimensionTop2 * 4 >= dimensionSide * 7 || dimensionSide * 4 >= dimensionTop2 * 7) {
            ResultPoint correctedAlignmentPoint = estimateAlignmentPointCorrected(pointOne2, pivotPoint2, pointTwo2, oppositePoint, dimensionTop2, dimensionSide);
            // If the estimate fails, the detector's own corner is kept.
            if (correctedAlignmentPoint != null) {
                oppositePoint = correctedAlignmentPoint;
            }
            // The counts are taken again against the moved corner and rounded up to even, this
            // time without the extra 2.
            int dimCorrTop = sizeOfBlackWhiteBlackRun(pointTwo2, oppositePoint).getCount();
            int dimCorrSide = sizeOfBlackWhiteBlackRun(pivotPoint2, oppositePoint).getCount();
            if ((dimCorrTop & 1) == 1) {
                dimCorrTop++;
            }
            if ((dimCorrSide & 1) == 1) {
                dimCorrSide++;
            }
            // pointTwo2 maps to the grid origin and oppositePoint to the end of the first row, so
            // the width follows the pointTwo2→opposite count.
            bits = sampleGrid(this.bitMatrix, pointTwo2, pointOne2, pivotPoint2, oppositePoint, dimCorrTop, dimCorrSide);
        } else {
            // A square uses one module count in both directions, taken as the smaller of the two
            // dimensions.
            ResultPoint fixedAlignmentPoint = estimateAlignmentPoint(pointOne2, pivotPoint2, pointTwo2, oppositePoint, Math.min(dimensionSide, dimensionTop2));
            if (fixedAlignmentPoint != null) {
                oppositePoint = fixedAlignmentPoint;
            }
            // The larger of the two new counts plus one, rounded up to even. For example, 15 and
            // 13 give 16, and 16 gives 18.
            int dimTop = Math.max(sizeOfBlackWhiteBlackRun(pointTwo2, oppositePoint).getCount(), sizeOfBlackWhiteBlackRun(pivotPoint2, oppositePoint).getCount()) + 1;
            if ((dimTop & 1) == 1) {
                dimTop++;
            }
            bits = sampleGrid(this.bitMatrix, pointTwo2, pointOne2, pivotPoint2, oppositePoint, dimTop, dimTop);
        }
        // Corners are returned in the same order they were passed to sampleGrid.
        return new DetectorResult(bits, new ResultPoint[]{pointTwo2, pointOne2, pivotPoint2, oppositePoint});
    }

    /**
     * Orders transitions ascending by count. Subtracting the counts works because counts are
     * bounded by line lengths in pixels.
     */
    private static final class TransitionComparator implements Serializable, Comparator<Transition> {
        @Override
        public int compare(Transition a, Transition b) {
            return a.getCount() - b.getCount();
        }
    }

    /**
     * Immutable record of one scanned line: its two end points and how many colour changes it
     * crossed.
     */
    private static final class Transition {
        private final int count;
        private final ResultPoint from;
        private final ResultPoint to;

        ResultPoint getFrom() {
            return this.from;
        }

        ResultPoint getTo() {
            return this.to;
        }

        int getCount() {
            return this.count;
        }

        @Override
        public String toString() {
            return this.from + "/" + this.to + '/' + this.count;
        }

        private Transition(ResultPoint from, ResultPoint to, int count) {
            this.from = from;
            this.to = to;
            this.count = count;
        }
    }
}
