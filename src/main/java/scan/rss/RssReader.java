/*
 * Holds fixed-size working arrays that subclasses reach through final getters, plus static helpers
 * for matching measured widths. The getters return the arrays themselves, so a subclass's writes
 * persist in this instance between calls. decrementMin and incrementMax adjust one count picked
 * from a matching error array. isValidRatio screens four counts by the share of the first two and
 * by their spread. findBestPattern returns the index of the first pattern whose matchVariance
 * result is under 0.2.
 */
package scan.rss;

import reader.CharsetMapper;

import core.FormatException;

public abstract class RssReader extends CharsetMapper {

    private final int[] counts = new int[4];
    private final int[] patternCounts = new int[16 / 2];
    private final float[] rowErrors = new float[4];
    private final float[] rowErrorsBest = new float[4];

    /**
     * patternCounts has 16 / 2 = 8 slots, so oddCounts and evenCounts get 4 each, the same size as
     * counts and both error arrays.
     */
    private final int[] oddCounts = new int[patternCounts.length / 2];
    private final int[] evenCounts = new int[patternCounts.length / 2];

    protected RssReader() {}

    /**
     * Lowers the entry whose diff is smallest, with ties going to the lowest index; diff must be
     * at least as long as array.
     */
    protected static void decrementMin(int[] array, float[] diff) {
        int minIdx = 0;
        float mn = diff[0];
        for (int i = 1; i < array.length; i++) {
            if (diff[i] < mn) {
                mn = diff[i];
                minIdx = i;
            }
        }
        array[minIdx]--;
    }

    /**
     * Raises the entry whose diff is largest, with ties going to the lowest index.
     */
    protected static void incrementMax(int[] array, float[] diff) {
        int maxIdx = 0;
        float mx = diff[0];
        for (int i = 1; i < array.length; i++) {
            if (diff[i] > mx) {
                mx = diff[i];
                maxIdx = i;
            }
        }
        array[maxIdx]++;
    }

    /**
     * Example: counts 4, 4, 1, 1 give 8 / 10 = 0.8, inside the range; counts 8, 0, 1, 1 also pass
     * the ratio but fail the spread test, because a zero minimum makes max < 10 * min false. A
     * zero total yields NaN, which fails the range check.
     */
    protected static boolean isValidRatio(int[] rawCounts) {
        int leftCounts = rawCounts[0] + rawCounts[1];
        int symbolSum = leftCounts + rawCounts[2] + rawCounts[3];
        float ratio = (float) leftCounts / (float) symbolSum;
        if (!(ratio >= 0.7916667f && ratio <= 0.89285713f)) {
            return false;
        }

        int mn = Integer.MAX_VALUE;
        int mx = Integer.MIN_VALUE;
        for (int v : rawCounts) {
            if (v > mx) {
                mx = v;
            }
            if (v < mn) {
                mn = v;
            }
        }
        return mx < 10 * mn;
    }

    /**
     * Patterns are tried in array order and the first under the cap wins, not the closest match;
     * FormatException.getInstance() is thrown when none qualify.
     */
    protected static int findBestPattern(int[] rawSymbol, int[][] pattern) throws FormatException {
        for (int i = 0; i < pattern.length; i++) {
            if (matchVariance(rawSymbol, pattern[i], 0.45f) < 0.2f) {
                return i;
            }
        }
        throw FormatException.getInstance();
    }

    /**
     * Returns the live array, as do the other getters, so any caller that fills it overwrites what
     * another caller may still be reading.
     */
    protected final int[] getPatternCounts() {
        return patternCounts;
    }

    protected final int[] getCounts() {
        return counts;
    }

    protected final int[] getEvenCounts() {
        return evenCounts;
    }

    protected final float[] getRowErrorsBest() {
        return rowErrorsBest;
    }

    protected final int[] getOddCounts() {
        return oddCounts;
    }

    protected final float[] getRowErrors() {
        return rowErrors;
    }

}
