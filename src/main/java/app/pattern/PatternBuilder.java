/*
 * Packs the data characters of an ordered list of ZXing RSS segments into one bit array, twelve
 * bits per character. The first segment contributes only its second character; each later segment
 * contributes its first and, when present, its second. The list must be non-empty and its first
 * segment must have a second character.
 */
package app.pattern;

import com.google.zxing.common.BitArray;

import java.util.List;

abstract class PatternBuilder {
    static BitArray buildPattern(List<Segment> sortedSegments) {
        // For n segments the width is 2n - 1 slots, one fewer when the last has no second; e.g. 3
        // segments -> 4 slots, 48 bits.
        int width = 2 * sortedSegments.size() - 1;
        if (sortedSegments.get(sortedSegments.size() - 1).getSecond() == null) {
            width--;
        }
        BitArray array = new BitArray(12 * width);
        int offset = 0;
        int value = sortedSegments.get(0).getSecond().getValue();
        // Bits go from bit 11 down to 0, so value 5 sets offsets 9 and 11 of its slot; bits above
        // 11 are ignored.
        for (int i = 11; i >= 0; --i) {
            if ((value & (1 << i)) != 0) {
                array.set(offset);
            }
            offset++;
        }
        for (int i = 1; i < sortedSegments.size(); i++) {
            Segment seg = sortedSegments.get(i);
            value = seg.getFirst().getValue();
            for (int j = 11; j >= 0; --j) {
                if ((value & (1 << j)) != 0) {
                    array.set(offset);
                }
                offset++;
            }
            if (seg.getSecond() != null) {
                value = seg.getSecond().getValue();
                for (int j = 11; j >= 0; --j) {
                    if ((value & (1 << j)) != 0) {
                        array.set(offset);
                    }
                    offset++;
                }
            }
        }
        return array;
    }
}
