/*
 * Holds an index, a widths array kept by reference, and two ScanPoints built from index1 and
 * firstFinderType, each paired with finderPatternConfidence. equals and hashCode use only the
 * index, so instances with the same index but different widths count as equal.
 */
package scan.rss;

import core.ScanPoint;

public final class SymbolInfo {

    private final int index;
    private final int[] widths;
    private final ScanPoint[] segments;

    public SymbolInfo(int index, int[] widths, int index1, int firstFinderType, int finderPatternConfidence) {
        this.index = index;
        this.widths = widths;
        segments = new ScanPoint[] {new ScanPoint(index1, finderPatternConfidence), new ScanPoint(firstFinderType, finderPatternConfidence)};
    }

    public ScanPoint[] getSegments() {
        return segments;
    }

    public int[] getWidths() {
        return widths;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object x) {
        if (!(x instanceof SymbolInfo)) {
            return false;
        }
        SymbolInfo s = (SymbolInfo) x;
        return index == s.index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
