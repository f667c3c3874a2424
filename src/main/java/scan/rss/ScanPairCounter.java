/*
 * Pair plus a mutable count and an owning SymbolInfo. The constructor passes secondCount as first,
 * and the count never affects equality.
 */
package scan.rss;

final class ScanPairCounter extends ScanPair {

    private int count;
    private final SymbolInfo owner;

    ScanPairCounter(int secondCount, int firstCount, SymbolInfo owner) {
        super(secondCount, firstCount);
        this.owner = owner;
    }

    int getCount() {
        return count;
    }

    SymbolInfo getOwner() {
        return owner;
    }

    void incrementCount() {
        count++;
    }
}
