package app.decode;

import com.google.zxing.Binarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;

/**
 * Adaptive binarizer that computes local black-point thresholds. It partitions the luminance
 * matrix into 8x8 blocks, derives a black point per block, and then thresholds each block using
 * the average of the surrounding 5x5 block black points.
 */
public final class BlockAverageBinarizer extends GlobalHistogramBinarizer {

    private BitMatrix cachedMatrix;

    /**
     * Creates a block-average binarizer backed by the supplied luminance source.
     */
    public BlockAverageBinarizer(LuminanceSource source) {
        super(source);
    }

    // Calculate the black point of every 8x8 block, used later during binarization.
    /**
     * Computes per-block black points. A block is treated as "low contrast" when the local
     * dynamic range is not above the minimum dynamic range; in that case the black point is half
     * of the darkest pixel, raised to the average of the neighbouring blocks' black points when
     * the darkest pixel is below that average.
     */
    private static int[][] calculateBlackPoints(byte[] luminances, int subWidth, int subHeight,
                                                int width, int height) {
        int minDynamicRange = 24; // If the difference between the maximum value and the minimum value in the 8x8 area is not greater than this value, the area is considered to have few details.
        int blockSize = 8;

        // The last block row is pulled back to end inside the image, so it overlaps the row before
        // it. With height 45, the sixth block row starts at 37 instead of 40 and covers rows 37 to
        // 44.
        int blockYOffset = height - blockSize;
        int blockXOffset = width - blockSize;

        int[][] blackPoints = new int[subHeight][subWidth];
        // Traverse each sub-block. In each block, count the maximum, minimum, and average values.
        for (int blockRow = 0; blockRow < subHeight; blockRow++) {
            int yOffset = blockRow << 3;
            if (yOffset > blockYOffset) {
                yOffset = blockYOffset;
            }
            for (int blockColumn = 0; blockColumn < subWidth; blockColumn++) {
                int xOffset = blockColumn << 3;
                if (xOffset > blockXOffset) {
                    xOffset = blockXOffset;
                }
                int sum = 0;
                // Starting at the extremes lets the first pixel set both min and max.
                int min = 0xFF;
                int max = 0;
                for (int yy = 0, offset = yOffset * width + xOffset; yy < blockSize; yy++, offset += width) {
                    for (int xx = 0; xx < blockSize; xx++) {
                        int pixel = luminances[offset + xx] & 0xFF;
                        sum += pixel;
                        if (pixel < min) {
                            min = pixel;
                        }
                        if (pixel > max) {
                            max = pixel;
                        }
                    }
                    // short-circuit min/max tests once dynamic range is met
                    if (max - min > minDynamicRange) {
                        // finish the rest of the rows quickly
                        for (yy++, offset += width; yy < blockSize; yy++, offset += width) {
                            // Once the range exceeds the limit the block has detail, so the
                            // remaining rows only add to the sum. This loop leaves yy at 8, which
                            // also ends the outer row loop.
                            for (int xx = 0; xx < blockSize; xx++) {
                                sum += luminances[offset + xx] & 0xFF;
                            }
                        }
                    }
                }

                int average;
                if (max - min <= minDynamicRange) {
                    // A flat block's black point is half its darkest pixel, which puts it at or
                    // below every pixel in that block.
                    average = min >> 1;

                    // The blocks above and to the left are already filled because blocks are
                    // visited row by row. The first row and the first column keep min / 2.
                    if (blockRow > 0 && blockColumn > 0) {
                        // Weighted average of the upper, left and upper-left neighbouring block black points.
                        int averageNeighborBlackPoint =
                                (blackPoints[blockRow - 1][blockColumn] + (2 * blackPoints[blockRow][blockColumn - 1]) + blackPoints[blockRow - 1][blockColumn - 1]) >> 2;
                        // With above 40, left 60 and upper-left 40, the average is (40 + 120 + 40)
                        // >> 2 = 50, so a flat block with min 45 takes 50 instead of 22.
                        if (min < averageNeighborBlackPoint) {
                            average = averageNeighborBlackPoint;
                        }
                    }
                } else {
                    // Shifting by 6 divides by the 64 pixels of a block. The largest possible sum,
                    // 64 * 255 = 16320, fits easily.
                    average = sum >> 6;
                }
                blackPoints[blockRow][blockColumn] = average;
            }
        }
        return blackPoints;
    }

    // Average the black points of the surrounding 5x5 blocks to get a threshold for this block,
    // then mark all pixels of the current block that are not above this threshold as black.
    /**
     * Applies the smoothed black-point map to binarize the image blocks and simultaneously builds
     * the output bit matrix.
     */
    private static void thresholdBlocks(byte[] luminances, int subWidth, int subHeight,
                                        int width, int height, int[][] blackPoints, BitMatrix matrix) {
        int blockSize = 8;
        int blockYOffset = height - blockSize;
        int blockXOffset = width - blockSize;
        for (int blockRow = 0; blockRow < subHeight; blockRow++) {
            int yOffset = blockRow << 3;
            if (yOffset > blockYOffset) {
                yOffset = blockYOffset;
            }
            // Clamping keeps the 5x5 window inside the grid, so the two outer block rows on each
            // edge reuse the nearest full window. With 6 block rows, rows 0 to 2 centre on row 2
            // and rows 3 to 5 centre on row 3.
            int top = clamp(blockRow, 2, subHeight - 3);
            for (int blockColumn = 0; blockColumn < subWidth; blockColumn++) {
                int xOffset = blockColumn << 3;
                if (xOffset > blockXOffset) {
                    xOffset = blockXOffset;
                }
                int left = clamp(blockColumn, 2, subWidth - 3);
                int sum = 0;
                for (int yy = -2; yy <= 2; yy++) {
                    int[] blackRow = blackPoints[top + yy];
                    sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
                }
                // Integer division truncates, so a sum of 1262 gives 50.
                int average = sum / 25;
                markBlackPixels(luminances, xOffset, yOffset, average, width, matrix);
            }
        }
    }

    /**
     * Marks pixels inside a block as black when their luminance is at or below the computed
     * average.
     */
    private static void markBlackPixels(byte[] luminances, int xOffset, int yOffset, int threshold,
                                        int stride, BitMatrix matrix) {
        // Pixels of the 8x8 block whose value is not above the threshold are set to black

        for (int yy = 0, offset = yOffset * stride + xOffset; yy < 8; yy++, offset += stride) {
            for (int xx = 0; xx < 8; xx++) {
                // Comparison of pixel point values in blocks 8x8
                if ((luminances[offset + xx] & 0xFF) <= threshold) {
                    // Pixels equal to the threshold count as black. Only set is called, so where
                    // edge blocks overlap, a pixel stays black if either block marks it.
                    matrix.set(xOffset + xx, yOffset + yy);
                }
            }
        }
    }

    /**
     * Builds a fresh block-average binarizer that shares the same luminance source.
     */
    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        return new BlockAverageBinarizer(source);
    }

    /**
     * Returns a cached bit matrix representing the binarized frame. Falls back to the base
     * binarizer when the frame is narrower or shorter than 40 pixels.
     */
    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        // The matrix is built once per instance, and later calls return the same object.
        if (cachedMatrix != null) {
            return cachedMatrix;
        }
        LuminanceSource source = getLuminanceSource();
        int width = source.getWidth();
        int height = source.getHeight();
        // 40 pixels give at least 5 blocks per side, which the 5x5 window needs. With only 4 block
        // rows, row 0 would centre on row 2 and read row 4 past the end of blackPoints.
        if (width >= 40 && height >= 40) { // The smallest picture is 40*40
            byte[] luminances = source.getMatrix();

            // This rounds up: width 45 gives 5 full blocks plus one partial block, so 6.
            int subWidth = width >> 3;
            if ((width & 0x07) != 0) {
                subWidth++;
            }
            int subHeight = height >> 3;
            if ((height & 0x07) != 0) {
                subHeight++;
            }
            int[][] blackPoints = calculateBlackPoints(luminances, subWidth, subHeight, width, height);

            BitMatrix matrix = new BitMatrix(width, height);
            thresholdBlocks(luminances, subWidth, subHeight, width, height, blackPoints, matrix);
            cachedMatrix = matrix;
        } else {
            // If the picture is smaller than 40*40, use the base binarizer directly.
            cachedMatrix = super.getBlackMatrix();
        }
        return cachedMatrix;
    }

    /**
     * Clamps an integer to the provided inclusive bounds.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else return Math.min(value, max);
    }

}
