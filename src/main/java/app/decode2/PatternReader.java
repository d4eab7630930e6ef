/*
 * Gives barcode row readers per-instance scratch arrays plus static helpers for checking and
 * matching bar-width patterns. The buffers are fixed-size and returned by reference, so subclasses
 * fill them in place, and one reader instance cannot decode two rows at the same time without them
 * overwriting each other.
 */
package app.decode2;

import com.google.zxing.oned.OneDReader;

import com.google.zxing.NotFoundException;

public abstract class PatternReader extends OneDReader {
    private final int[] pixelCounts = new int[4];
    private final int[] patternCounts = new int[8];
    private final float[] patternScores = new float[4];
    private final float[] scoreBuffer = new float[4];

    /**
     * Even and odd counts are each half of patternCounts, so each holds 4 entries.
     */
    private final int[] evenCounts = new int[patternCounts.length / 2];
    private final int[] oddCounts = new int[patternCounts.length / 2];

    protected PatternReader() {
    }

    /**
     * Decrements the entry with the lowest score, where ties go to the first index. For scores
     * {0.3, 0.1, 0.1, 0.5}, index 1 is decremented.
     */
    protected static void decrementMinIndex(int[] array, float[] scores) {
        float min = scores[0];
        int indexMin = 0;
        for (int i = 1; i < array.length; i++) {
            if (scores[i] < min) {
                min = scores[i];
                indexMin = i;
            }
        }
        array[indexMin]--;
    }

    /**
     * Increments the entry with the highest score, where ties go to the first index.
     */
    protected static void incrementMaxIndex(int[] array, float[] scores) {
        float max = scores[0];
        int indexMax = 0;
        for (int i = 1; i < array.length; i++) {
            if (scores[i] > max) {
                max = scores[i];
                indexMax = i;
            }
        }
        array[indexMax]++;
    }

    /**
     * The first two widths are compared against the total of the first four. For {4, 4, 1, 1},
     * light is 8 and the total is 10, giving 0.8, which is in range. The widest bar, 4, is below
     * 10 times the narrowest, 1, so the pattern is valid.
     */
    protected static boolean isValidPattern(int[] pattern) {
        int light = pattern[0] + pattern[1];
        int dark = pattern[2] + light + pattern[3];

        float proportion = (float) light / (float) dark;
        // Ratio of the first two elements to the whole pattern must lie in this range
        if (!(proportion >= 0.7916667F && proportion <= 0.89285713F)) {
            return false;
        }

        int max = Integer.MIN_VALUE;
        int width = Integer.MAX_VALUE;
        // Every element takes part in this check, but the ratio above reads only the first four.
        for (int isize : pattern) {
            max = isize > max ? isize : max;
            width = isize < width ? isize : width;
        }
        return max < 10 * width;
    }

    protected static int findBestPattern(int[] patternCounts, int[][] allPatterns) throws NotFoundException {
        // Returns the first pattern whose variance is below the threshold
        for (int i = 0; i < allPatterns.length; i++) {
            // Each element may deviate by at most 0.45, and the average must stay below 0.2. The
            // first pattern that passes wins even if a later one matches better.
            if (OneDReader.patternMatchVariance(patternCounts, allPatterns[i], 0.45F) < 0.2F) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    protected final int[] getPatternCounts() {
        return patternCounts;
    }

    protected final int[] getPixelCounts() {
        return pixelCounts;
    }

    protected final int[] getOddCounts() {
        return oddCounts;
    }

    protected final float[] getScoreBuffer() {
        return scoreBuffer;
    }

    protected final int[] getEvenCounts() {
        return evenCounts;
    }

    protected final float[] getPatternScores() {
        return patternScores;
    }
}
