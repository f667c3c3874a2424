/*
 * Immutable pair of ints compared on both fields. hashCode XORs them, so swapped pairs such as (3,
 * 5) and (5, 3) share a hash yet are unequal; toString prints first(second).
 */
package scan.rss;

public class ScanPair {

    private final int second;
    private final int first;

    public ScanPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public final int getSecond() {
        return second;
    }

    public final int getFirst() {
        return first;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ScanPair)) {
            return false;
        }
        ScanPair p = (ScanPair) other;
        return first == p.first && second == p.second;
    }

    @Override
    public final int hashCode() {
        return first ^ second;
    }

    @Override
    public final String toString() {
        return first + "(" + second + ')';
    }
}
