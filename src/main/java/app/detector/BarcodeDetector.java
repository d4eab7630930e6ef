package app.detector;

import app.decode.g_2;
import app.decode.i_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ta.j_2;
import ta.p_2;

/**
 * Finds four corner points, uses the two sides with the fewest black/white transitions to pick the
 * barcode's corners, then samples a grid sized from transition counts.
 */
public final class BarcodeDetector {

    private final ab.b_2 bitMatrix;
    private final bb.b_2 finder;

    public BarcodeDetector(ab.b_2 bitMatrix) throws j_2 {
        this.bitMatrix = bitMatrix;
        this.finder = new bb.b_2(bitMatrix);
    }

    /**
     * Proposes a fourth corner by pushing bottomRight one step further along
     * bottomLeft→bottomRight and along topRight→bottomRight. Step length is a side length over
     * moduleSize: a distance(topLeft, topRight) of 100 with moduleSize 20 gives 5 pixels. Returns
     * null when both candidates fall outside the matrix.
     */
    private p_2 estimateAlignmentPoint(p_2 topLeft, p_2 topRight, p_2 bottomLeft, p_2 bottomRight, int moduleSize) {
        float sizeTopToRight = distance(topLeft, topRight) / (float) moduleSize;
        // A zero dimension makes the offset infinite or NaN, and isInBounds rejects such a point.
        int dimension = distance(bottomLeft, bottomRight);
        float aa = bottomRight.c() - bottomLeft.c();
        float ab = (bottomRight.d() - bottomLeft.d()) / (float) dimension;
        p_2 alignmentPoint = new p_2(bottomRight.c() + aa / (float) dimension * sizeTopToRight, bottomRight.d() + ab * sizeTopToRight);
        float sizeTopToBottom = distance(topLeft, bottomLeft) / (float) moduleSize;
        int dimension2 = distance(topRight, bottomRight);
        float ba = bottomRight.c() - topRight.c();
        float bb = (bottomRight.d() - topRight.d()) / (float) dimension2;
        p_2 alignmentPoint2 = new p_2(bottomRight.c() + ba / (float) dimension2 * sizeTopToBottom, bottomRight.d() + bb * sizeTopToBottom);
        if (!isInBounds(alignmentPoint)) {
            if (isInBounds(alignmentPoint2)) {
                return alignmentPoint2;
            }
            return null;
        } else if (!isInBounds(alignmentPoint2)) {
            return alignmentPoint;
        } else {
            // With both candidates inside, prefer the one whose transition counts from bottomLeft
            // and topRight are most nearly equal; ties go to the first.
            int i = Math.abs(sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint).getCount() - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint).getCount());
            int i2 = Math.abs(sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint2).getCount() - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint2).getCount());
            if (i <= i2) {
                return alignmentPoint;
            }
            return alignmentPoint2;
        }
    }

    /**
     * Same construction with separate module counts per axis; candidates are scored by how far
     * their transition counts are from sizeX and sizeY.
     */
    private p_2 estimateAlignmentPointCorrected(p_2 topLeft, p_2 topRight, p_2 bottomLeft, p_2 bottomRight, int sizeX, int sizeY) {
        float sizeTopToRight = distance(topLeft, topRight) / (float) sizeX;
        int dimension = distance(bottomLeft, bottomRight);
        float aa = bottomRight.c() - bottomLeft.c();
        float ab = (bottomRight.d() - bottomLeft.d()) / (float) dimension;
        p_2 alignmentPoint = new p_2(bottomRight.c() + aa / (float) dimension * sizeTopToRight, bottomRight.d() + ab * sizeTopToRight);
        float sizeTopToBottom = distance(topLeft, bottomLeft) / (float) sizeY;
        int dimension2 = distance(topRight, bottomRight);
        float ba = bottomRight.c() - topRight.c();
        float bb = (bottomRight.d() - topRight.d()) / (float) dimension2;
        p_2 alignmentPoint2 = new p_2(bottomRight.c() + ba / (float) dimension2 * sizeTopToBottom, bottomRight.d() + bb * sizeTopToBottom);
        if (!isInBounds(alignmentPoint)) {
            if (isInBounds(alignmentPoint2)) {
                return alignmentPoint2;
            }
            return null;
        } else if (!isInBounds(alignmentPoint2)) {
            return alignmentPoint;
        } else {
            int i = Math.abs(sizeX - sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint).getCount()) + Math.abs(sizeY - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint).getCount());
            int i2 = Math.abs(sizeX - sizeOfBlackWhiteBlackRun(bottomLeft, alignmentPoint2).getCount()) + Math.abs(sizeY - sizeOfBlackWhiteBlackRun(topRight, alignmentPoint2).getCount());
            if (i <= i2) {
                return alignmentPoint;
            }
            return alignmentPoint2;
        }
    }

    private static int distance(p_2 a, p_2 b) {
        return bb.a_2.c(p_2.b(a, b));
    }

    /**
     * Each Transition keeps the exact point objects passed in, so a corner shared by two sides
     * lands on one key.
     */
    private static void incrementCount(Map<p_2, Integer> table, p_2 point) {
        Integer existingValue = table.get(point);
        table.put(point, existingValue == null ? 1 : 1 + existingValue);
    }

    private boolean isInBounds(p_2 point) {
        return point.c() >= 0.0f && point.c() < bitMatrix.k() && point.d() > 0.0f && point.d() < bitMatrix.h();
    }

    /**
     * In argument order, topLeft, bottomRight, bottomLeft and topRight pair with (0.5,0.5),
     * (dimensionX-0.5,0.5), (dimensionX-0.5,dimensionY-0.5) and (0.5,dimensionY-0.5).
     */
    private static ab.b_2 sampleGrid(ab.b_2 image, p_2 topLeft, p_2 topRight, p_2 bottomLeft, p_2 bottomRight, int dimensionX, int dimensionY) throws j_2 {
        return i_2.b().c(image, dimensionX, dimensionY, 0.5f, 0.5f, dimensionX - 0.5f, 0.5f, dimensionX - 0.5f, dimensionY - 0.5f, 0.5f, dimensionY - 0.5f, topLeft.c(), topLeft.d(), bottomRight.c(), bottomRight.d(), bottomLeft.c(), bottomLeft.d(), topRight.c(), topRight.d());
    }

    // Counts the black/white transitions along the line between two points (Bresenham walk).
    private Transition sizeOfBlackWhiteBlackRun(p_2 from, p_2 to) {
        int fromX = (int) from.c();
        int fromY = (int) from.d();
        int toX = (int) to.c();
        int toY = (int) to.d();
        // Walk along the longer axis so every step advances one pixel on it; lookups below swap
        // back to the original coordinates.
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
        // The start pixel seeds the colour, so it never counts as a transition; the loop stops
        // before reaching toX, so the end pixel is not sampled.
        boolean inBlack = bitMatrix.e(steep ? y : x, steep ? x : y);
        for (; x != toX; x += xstep) {
            boolean isBlack = bitMatrix.e(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                // Stops early rather than stepping y past the end point.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return new Transition(from, to, transitions);
    }

    public g_2 detect() throws j_2 {
        p_2[] patternInfo = this.finder.c();
        p_2 topLeft = patternInfo[0];
        p_2 topRight = patternInfo[1];
        p_2 bottomLeft = patternInfo[2];
        p_2 bottomRight = patternInfo[3];
        List<Transition> transitions = new ArrayList<>(4);
        transitions.add(sizeOfBlackWhiteBlackRun(topLeft, topRight));
        transitions.add(sizeOfBlackWhiteBlackRun(topLeft, bottomLeft));
        transitions.add(sizeOfBlackWhiteBlackRun(topRight, bottomRight));
        transitions.add(sizeOfBlackWhiteBlackRun(bottomLeft, bottomRight));
        // Ascending by count; the two sides with the fewest transitions are expected to share a
        // corner.
        Collections.sort(transitions, new TransitionComparator());
        Transition firstTransition = transitions.get(0);
        Transition secondTransition = transitions.get(1);
        Map<p_2, Integer> pointCount = new HashMap<>();
        incrementCount(pointCount, firstTransition.getFrom());
        incrementCount(pointCount, firstTransition.getTo());
        incrementCount(pointCount, secondTransition.getFrom());
        incrementCount(pointCount, secondTransition.getTo());
        p_2 pivotPoint = null;
        p_2 pointOne = null;
        p_2 pointTwo = null;
        // The shared corner is counted twice; the other two are assigned in HashMap iteration
        // order, which is unspecified.
        for (Map.Entry<p_2, Integer> entry : pointCount.entrySet()) {
            p_2 point = entry.getKey();
            Integer value = entry.getValue();
            if (value.intValue() == 2) {
                pivotPoint = point;
            } else if (pointOne == null) {
                pointOne = point;
            } else {
                pointTwo = point;
            }
        }
        // Thrown when the two lowest-count sides are opposite each other and share no corner.
        if (pointOne == null || pivotPoint == null || pointTwo == null) {
            throw j_2.a();
        }
        p_2[] barcodeCorners = {pointOne, pivotPoint, pointTwo};
        p_2.e(barcodeCorners);
        // Read back by index after p_2.e; the names follow position, not the variables that went
        // in.
        p_2 pivotPoint2 = barcodeCorners[0];
        p_2 pointOne2 = barcodeCorners[1];
        p_2 pointTwo2 = barcodeCorners[2];
        // The opposite corner is the first of topLeft, topRight and bottomLeft not counted above,
        // otherwise bottomRight.
        p_2 oppositePoint = topLeft;
        if (pointCount.containsKey(oppositePoint)) {
            if (!pointCount.containsKey(topRight)) {
                oppositePoint = topRight;
            } else {
                oppositePoint = !pointCount.containsKey(bottomLeft) ? bottomLeft : bottomRight;
            }
        }
        int dimensionTop = sizeOfBlackWhiteBlackRun(pointTwo2, oppositePoint).getCount();
        int dimensionSide = sizeOfBlackWhiteBlackRun(pivotPoint2, oppositePoint).getCount();
        // Counts are rounded up to even and padded by 2: 13 becomes 14, then 16.
        if ((dimensionTop & 1) == 1) {
            dimensionTop++;
        }
        int dimensionTop2 = dimensionTop + 2;
        if ((dimensionSide & 1) == 1) {
            dimensionSide++;
        }
        dimensionSide += 2;
        ab.b_2 bits;
        // Integer test for one side being at least 7/4 of the other: 16 and 28 give 112 >= 112, so
        // the rectangular branch runs.
        if (dimensionTop2 * 4 >= dimensionSide * 7 || dimensionSide * 4 >= dimensionTop2 * 7) {
            p_2 correctedAlignmentPoint = estimateAlignmentPointCorrected(pointOne2, pivotPoint2, pointTwo2, oppositePoint, dimensionTop2, dimensionSide);
            // The estimate is used only when in bounds; otherwise the finder's corner stays.
            if (correctedAlignmentPoint != null) {
                oppositePoint = correctedAlignmentPoint;
            }
            int dimCorrTop = sizeOfBlackWhiteBlackRun(pointTwo2, oppositePoint).getCount();
            int dimCorrSide = sizeOfBlackWhiteBlackRun(pivotPoint2, oppositePoint).getCount();
            // Re-measured counts are rounded up to even but not padded in this branch.
            if ((dimCorrTop & 1) == 1) {
                dimCorrTop++;
            }
            if ((dimCorrSide & 1) == 1) {
                dimCorrSide++;
            }
            bits = sampleGrid(this.bitMatrix, pointTwo2, pointOne2, pivotPoint2, oppositePoint, dimCorrTop, dimCorrSide);
        } else {
            p_2 fixedAlignmentPoint = estimateAlignmentPoint(pointOne2, pivotPoint2, pointTwo2, oppositePoint, Math.min(dimensionSide, dimensionTop2));
            if (fixedAlignmentPoint != null) {
                oppositePoint = fixedAlignmentPoint;
            }
            // Max plus one, rounded up to even, is the smallest even number above the max: 13
            // gives 14, 14 gives 16.
            int dimTop = Math.max(sizeOfBlackWhiteBlackRun(pointTwo2, oppositePoint).getCount(), sizeOfBlackWhiteBlackRun(pivotPoint2, oppositePoint).getCount()) + 1;
            if ((dimTop & 1) == 1) {
                dimTop++;
            }
            bits = sampleGrid(this.bitMatrix, pointTwo2, pointOne2, pivotPoint2, oppositePoint, dimTop, dimTop);
        }
        // Corner order matches the sampleGrid call.
        return new g_2(bits, new p_2[]{pointTwo2, pointOne2, pivotPoint2, oppositePoint});
    }

    private static final class TransitionComparator implements Serializable, Comparator<Transition> {
        @Override
        public int compare(Transition a, Transition b) {
            // Counts start at 0 and only increase, so the subtraction cannot overflow.
            return a.getCount() - b.getCount();
        }
    }

    private static final class Transition {
        private final int count;
        private final p_2 from;
        private final p_2 to;

        p_2 getFrom() {
            return this.from;
        }

        p_2 getTo() {
            return this.to;
        }

        int getCount() {
            return this.count;
        }

        @Override
        public String toString() {
            return this.from + "/" + this.to + '/' + this.count;
        }

        private Transition(p_2 from, p_2 to, int count) {
            this.from = from;
            this.to = to;
            this.count = count;
        }
    }
}
