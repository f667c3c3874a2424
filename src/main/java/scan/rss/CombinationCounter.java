/*
 * Ranks a sequence of element widths. For each position except the last, and each smaller width j
 * tried there, countPossible adds the number of ways to fill the remaining positions so the total
 * stays the same, then subtracts fillings where an element would exceed substringLength. The
 * combinations helper supplies the binomial counts, and field0 adds a further subtraction.
 */
package scan.rss;

public abstract class CombinationCounter {

    /**
     * Binomial coefficient C(a, b): multiplies a downward to the larger of b and a-b, dividing by
     * 1, 2, ... up to the smaller as it goes to keep the product small. For C(5, 2): 5/1 = 5, then
     * 20/2 = 10.
     */
    private static int combinations(int a, int b) {
        int c = a - b;
        if (c > b) {
            int t = c;
            c = b;
            b = t;
        }
        int halo = 1;
        int halh = 1;
        while (a > b) {
            halo *= a--;
            if (halh <= c) {
                halo /= halh++;
            }
        }
        while (halh <= c) {
            halo /= halh++;
        }
        return halo;
    }

    public static int countPossible(int[] raw, int substringLength, boolean field0) {

        // get the sum of all counts
        int sum = 0;
        for (int v : raw) {
            sum += v;
        }

        int current = 0;
        int elementsMin = raw.length - 1;
        int elementsPos = 0;
        for (int i = 0; i < elementsMin; i++) {

            elementsPos |= 1 << i;
            int j;
            for (j = 1; j < raw[i]; j++) {

                int avail = sum - j;
                int elements = raw.length - i;
                int combinations = combinations(avail - 1, elements - 2);
                // Bit i is set only during the first width tried at position i, and earlier bits
                // stay set only where that position's width was 1, so this correction applies from
                // j = 2 on when no earlier position had width 1.
                if (field0 && elementsPos == 0) {
                    if ((avail - (elements - 1) >= elements - 1)) {
                        combinations -= combinations(avail - elements, elements - 2);
                    }
                }
                if (elements - 1 > 1) {
                    int subSum = 0;
                    for (int k = avail - (elements - 2); k > substringLength; k--) {
                        subSum += combinations(avail - k - 1, elements - 3);
                    }
                    combinations -= subSum * (elementsMin - i);
                } else if (avail > substringLength) {
                    combinations--;
                }

                current += combinations;
                elementsPos &= ~(1 << i);
            }
            sum -= j;
        }

        return current;
    }
}
