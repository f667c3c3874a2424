/*
 * Turns a bit stream into text by reading codes whose width and meaning depend on one of three
 * modes held by the reader. decodeText calls decodeChunk repeatedly from a bit index. Each chunk
 * clears the shared output buffer and moves the reader to that index, then decodeSegment
 * dispatches to decodeUpper, decodeLower or decodeMixed until a terminator ends the chunk or a
 * pass makes no progress. Within a mode, a canRead check tests whether the next bits form a valid
 * code before the matching read method consumes them, and padding or latch patterns switch modes.
 * The mode is not reset between chunks, and a value left over after a mixed-mode terminator is
 * carried into the next chunk as a prefix.
 */
package text.decode;

import common.BitSource;
import core.DecodeException;
import core.FormatException;

/**
 * Decodes a bit stream into text block by block, switching between the upper, lower and mixed
 * modes kept by the reader.
 */
final class TextDecoder {
    /**
     * Holds the current bit position and the active mode; every decode method reads and moves it,
     * so calls on one instance must not overlap.
     */
    private final BitCursor reader = new BitCursor();
    /**
     * Text of the chunk being decoded; decodeChunk clears it and the mode methods append to it.
     */
    private final StringBuilder output = new StringBuilder();
    private final BitSource bits;

    TextDecoder(BitSource bits) {
        this.bits = bits;
    }

    /**
     * Reads one upper-mode code at index. A 5-bit value of 5 to 14 gives a digit, 15 gives '$',
     * and any other value is read again as 6 bits. For example, 6-bit 32 gives (char)(32 + 33),
     * which is 'A', and 57 gives 'Z'. Call only after canReadUpperChar, since values outside these
     * ranges throw.
     */
    private CharResult readAlphaChar(int index) {
        int first5 = readBitsAt(index, 5);
        if (first5 == 15) {
            return new CharResult(index + 5, '$');
        } else if (first5 >= 5 && first5 < 15) {
            return new CharResult(index + 5, (char)('0' + first5 - 5));
        } else {
            int first6 = readBitsAt(index, 6);
            if (first6 >= 32 && first6 < 58) {
                return new CharResult(index + 6, (char)(first6 + 33));
            }
            switch (first6) {
                case 58: return new CharResult(index + 6, '*');
                case 59: return new CharResult(index + 6, ',');
                case 60: return new CharResult(index + 6, '-');
                case 61: return new CharResult(index + 6, '.');
                case 62: return new CharResult(index + 6, '/');
                default: {
                    throw new IllegalStateException("Decoding invalid alphanumeric value: " + first6);
                }
            }
        }
    }

    /**
     * Tries widths 5, 7 and 8 in turn. 5-bit values 5 to 14 are digits and 15 is '$'. 7-bit values
     * 64 to 89 add 1 to give 'A' to 'Z', and 90 to 115 add 7 to give 'a' to 'z'; for example 90
     * becomes 97, which is 'a'. 8-bit values 232 to 252 select punctuation or a space.
     */
    private CharResult readLowerChar(int index) throws DecodeException {
        int first5 = readBitsAt(index, 5);
        if (first5 == 15) {
            return new CharResult(index + 5, '$');
        } else if (first5 >= 5 && first5 < 15) {
            return new CharResult(index + 5, (char)('0' + first5 - 5));
        }

        int next = readBitsAt(index, 7);
        if (next >= 64 && next < 90) {
            return new CharResult(index + 7, (char)(next + 1));
        } else if (next >= 90 && next < 116) {
            return new CharResult(index + 7, (char)(next + 7));
        }
        switch (readBitsAt(index, 8)) {
            case 232: return new CharResult(index + 8, '!');
            case 233: return new CharResult(index + 8, '"');
            case 234: return new CharResult(index + 8, '%');
            case 235: return new CharResult(index + 8, '&');
            case 236: return new CharResult(index + 8, '\'');
            case 237: return new CharResult(index + 8, '(');
            case 238: return new CharResult(index + 8, ')');
            case 239: return new CharResult(index + 8, '*');
            case 240: return new CharResult(index + 8, '+');
            case 241: return new CharResult(index + 8, ',');
            case 242: return new CharResult(index + 8, '-');
            case 243: return new CharResult(index + 8, '.');
            case 244: return new CharResult(index + 8, '/');
            case 245: return new CharResult(index + 8, ':');
            case 246: return new CharResult(index + 8, ';');
            case 247: return new CharResult(index + 8, '<');
            case 248: return new CharResult(index + 8, '=');
            case 249: return new CharResult(index + 8, '>');
            case 250: return new CharResult(index + 8, '?');
            case 251: return new CharResult(index + 8, '_');
            case 252: return new CharResult(index + 8, ' ');
            // Not reached after a true canReadLowerChar, whose accepted ranges match the cases
            // above.
            default: throw DecodeException.getInstance();
        }
    }

    /**
     * With seven or more bits left, it reads a 7-bit value, subtracts 8 and splits the result into
     * two parts by division and remainder by 11, each part running from 0 to 10. For example, 100
     * gives 92, which splits into 8 and 4, and 127 gives 119, which splits into 10 and 9. With
     * fewer bits left it reads 4 bits: 0 yields 10 and 10, any other c yields c − 1 and 10, and
     * the position jumps to the end.
     */
    private LoadState readNumericCodes(int index) throws DecodeException {
        if (index + 7 > bits.size()) {
            int c = readBitsAt(index, 4);
            if (c == 0) {
                return new LoadState(bits.size(), 10, 10);
            }
            return new LoadState(bits.size(), c - 1, 10);
        }
        int mixedBits = readBitsAt(index, 7) - 8;
        int upperC =  mixedBits / 11;
        int lowerC = mixedBits % 11;
        return new LoadState(index + 7, upperC, lowerC);
    }

    /**
     * Builds the value most significant bit first: the bit at index + i gets weight 2^(numBits − i
     * − 1), so bits 1, 0, 1 read as 5. Being static, it can read any BitSource; readBitsAt applies
     * it to this decoder's source.
     */
    static int readBits(BitSource reader, int index, int numBits) {
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            if (reader.get(index + i)) {
                result |= 1 << (numBits - i - 1);
            }
        }
        return result;
    }

    /**
     * Padding is three clear bits lying entirely within the source; fewer than three remaining
     * bits never count.
     */
    private boolean isPadding(int index) {
        if (index + 3 > bits.size()) {
            return false;
        }
        for (int i = index; i < index + 3; i++) {
            if (bits.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs at least one bit left; with exactly two bits left, both clear, it matches because the
     * set third bit would fall past the end.
     */
    private boolean isMixedLatch(int index) {
        // Five bits where only the third one is set; bits past the end count as matching
        if (index + 1 > bits.size()) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (i + index >= bits.size()) {
                return true;
            }
            if (i == 2) {
                if (!bits.get(index + 2)) {
                    return false;
                }
            } else if (bits.get(i + index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Four clear bits; bits past the end count as matching.
     */
    private boolean isPunctLatch(int index) {
        // At or past the end there is no latch; with one to three bits left, it is enough that the
        // remaining bits are clear.
        if (index + 1 > bits.size()) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (i + index >= bits.size()) {
                return true;
            }
            if (bits.get(i + index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts exactly the codes readAlphaChar decodes: a 5-bit value of 5 to 15, or a 6-bit value
     * of 16 to 62 when six bits fit. 6-bit values 16 to 31 begin with a 5-bit value of 8 to 15,
     * which the first test already accepts, so only 32 to 62 reach the second test.
     */
    private boolean canReadUpperChar(int index) {
        if (index + 5 > bits.size()) {
            return false;
        }
        int first5 = readBitsAt(index,5);
        if (first5 >= 5 && first5 < 16) {
            return true;
        } else if (index + 6 > bits.size()) {
            return false;
        } else {
            int first6 = readBitsAt(index,6);
            return (first6 >= 16 && first6 < 63);
        }
    }

    /**
     * Checks widths 5, 7 and 8 against the ranges readLowerChar decodes, making sure each width
     * fits in the remaining bits before reading it.
     */
    private boolean canReadLowerChar(int index) {
        if (index + 5 > bits.size()) {
            return false;
        }
        int first5 = readBitsAt(index,5);
        if (first5 >= 5 && first5 < 16) {
            return true;
        } else if (index + 7 > bits.size()) {
            return false;
        }

        int firstVal7 = readBitsAt(index,7);
        if (firstVal7 >= 64 && firstVal7 < 116) {
            return true;
        } else if (index + 8 > bits.size()) {
            return false;
        }
        int firstVal8 = readBitsAt(index,8);
        return (firstVal8 >= 232 && firstVal8 < 253);
    }

    /**
     * With seven bits left, a code is readable when any of its first four bits is set. That makes
     * the 7-bit value at least 8, so readNumericCodes never gets a negative value after
     * subtracting 8. With fewer than seven bits left, four remaining bits are enough for the short
     * form.
     */
    private boolean canReadMixedChar(int index) {
        if (index + 7 > bits.size()) {
            return index + 4 <= bits.size();
        }

        for (int i = index; i < index + 3; i++) {
            if (bits.get(i)) {
                return true;
            }
        }

        return bits.get(index + 3);
    }

    /**
     * Consumes upper-mode codes until a terminator ends the chunk or the next bits form no valid
     * code. Then three clear bits switch to mixed mode, and the latch pattern switches to lower
     * mode. With neither, the position stays put and decodeSegment stops.
     */
    private StepResult decodeUpper() {
        while (canReadUpperChar(reader.getPosition())) {
            CharResult next = readAlphaChar(reader.getPosition());
            reader.setPosition(next.getNewPosition());
            if (next.isTerminator()) {
                TextChunk c = new TextChunk(reader.getPosition(), output.toString());
                return new StepResult(c, true);
            }
            output.append(next.getValue());
        }

        if (isPadding(reader.getPosition())) {
            reader.advance(3);
            reader.setMixedMode();
        } else if (isMixedLatch(reader.getPosition())) {
            // A latch cut short by the end of the source puts the position at the end instead of
            // past it.
            if (reader.getPosition() + 5 < bits.size()) {
                reader.advance(5);
            } else {
                reader.setPosition(bits.size());
            }
            reader.setLowerMode();
        }
        return new StepResult(false);
    }

    /**
     * Runs the handler for the current mode repeatedly. A step that neither finishes nor moves the
     * position breaks the loop, which prevents spinning forever on bits that no mode can use. It
     * returns the chunk of the last step, which decodeChunk allows to be null.
     */
    private TextChunk decodeSegment() throws DecodeException {
        boolean eoc = false;
        StepResult result;
        do {
            int index = reader.getPosition();
            if (reader.isUpperMode()) {
                result = decodeUpper();
            } else if (reader.isLowerMode()) {
                result = decodeLower();
            } else {
                result = decodeMixed();
            }
            eoc = result.isFinished();
            if (index == reader.getPosition() && !eoc) {
                break;
            }
        } while (!eoc);
        return result.getChunk();
    }

    /**
     * Mirrors decodeUpper for lower-mode codes; here padding switches to mixed mode and the latch
     * switches to upper mode.
     */
    private StepResult decodeLower() throws DecodeException {
        while (canReadLowerChar(reader.getPosition())) {
            CharResult next = readLowerChar(reader.getPosition());
            reader.setPosition(next.getNewPosition());
            if (next.isTerminator()) {
                TextChunk c = new TextChunk(reader.getPosition(), output.toString());
                return new StepResult(c, true);
            }
            output.append(next.getValue());
        }

        if (isPadding(reader.getPosition())) {
            reader.advance(3);
            reader.setMixedMode();
        } else if (isMixedLatch(reader.getPosition())) {
            if (reader.getPosition() + 5 < bits.size()) {
                reader.advance(5);
            } else {
                reader.setPosition(bits.size());
            }
            reader.setUpperMode();
        }
        return new StepResult(false);
    }

    /**
     * Each code gives two values. A first terminator ends the chunk and keeps a non-terminal
     * second value as the remaining value. Otherwise the first value is appended, then a second
     * terminator ends the chunk or the second value is appended too. When no code is readable,
     * four clear bits switch to upper mode.
     */
    private StepResult decodeMixed() throws DecodeException {
        while (canReadMixedChar(reader.getPosition())) {
            LoadState next = readNumericCodes(reader.getPosition());
            reader.setPosition(next.getNewPosition());
            if (next.isFirstTerminator()) {
                if (next.isSecondTerminator()) {
                    TextChunk c = new TextChunk(reader.getPosition(), output.toString());
                    return new StepResult(c, true);
                }
                TextChunk c = new TextChunk(reader.getPosition(), output.toString(), next.getSecondDigit());
                return new StepResult(c, true);
            } else {
                output.append(next.getFirstDigit());
            }
            if (next.isSecondTerminator()) {
                TextChunk c = new TextChunk(reader.getPosition(), output.toString());
                return new StepResult(c, true);
            }
            output.append(next.getSecondDigit());
        }
        if (isPunctLatch(reader.getPosition())) {
            reader.setUpperMode();
            reader.advance(4);
        }
        return new StepResult(false);
    }

    /**
     * Decodes chunks starting at prevIndex, appends each mapped text to collector, and passes any
     * remaining value on as the next chunk's prefix; for example, a chunk ending with remaining
     * value 7 makes the next chunk start with "7". It stops once a chunk ends where it began, and
     * the result includes whatever collector already held.
     */
    String decodeText(StringBuilder collector, int prevIndex) throws DecodeException, FormatException {
        String lastUnicode = null;
        TextChunk parsed;
        do {
            parsed = decodeChunk(prevIndex, lastUnicode);
            String unicode = CharsetMapper.map(parsed.getText());
            // A null mapping adds nothing for that chunk but does not stop the loop.
            if (unicode != null) collector.append(unicode);
            if (parsed.hasRemainingValue()) {
                lastUnicode = String.valueOf(parsed.getRemainingValue());
            } else {
                lastUnicode = null;
            }
            if (prevIndex == parsed.getNewPosition()) break;
            prevIndex = parsed.getNewPosition();
        } while(true);
        return collector.toString();
    }

    /**
     * Clears the shared output and seeds it with the carried value, so the returned text includes
     * that prefix; the reader's mode stays as the previous chunk left it. The returned chunk
     * always takes the whole output and the reader's final position, using decodeSegment's result
     * only for its remaining value.
     */
    TextChunk decodeChunk(int prevIndex, String passingEci) throws DecodeException {
        output.setLength(0);
        if (passingEci != null) {
            output.append(passingEci);
        }
        reader.setPosition(prevIndex);
        TextChunk result = decodeSegment();
        if (result != null && result.hasRemainingValue()) {
            return new TextChunk(reader.getPosition(), output.toString(), result.getRemainingValue());
        }
        return new TextChunk(reader.getPosition(), output.toString());
    }

    int readBitsAt(int index, int numBits) {
        return readBits(bits, index, numBits);
    }
}
