package audio.metadata;

import filetype.FileType;
import filetype.TypeChecker;

/**
 * A {@link TypeChecker} for MPEG audio frame headers.
 */
public class MpegHeaderDetector implements TypeChecker {
    /**
     * Determines the type of file from bytes.
     * <p>
     * Impl note: The array must have at least three bytes available.
     */
    @Override
    public FileType checkType(byte[] bytes) {
        // Frame sync: 0xFF followed by a byte whose top three bits are set
        if ((bytes[0] == -1) && (((bytes[1] & 0xE0) == 0xE0))) {

            byte b1 = bytes[1];

            // Bits 4-3 of the second byte. For example, 0xFB (1111 1011) gives version 3 and layer
            // 1. The mask hides the sign extension of the shift.
            int version = b1 >> 3 & 0x3;
            // Version 0b01 is Reserved.
            if (version == 0x1) {
                return FileType.UNKNOWN;
            }
            int layer = b1 >> 1 & 0x3;

            // Layer 0b00 is reserved.
            if (layer == 0) {
                return FileType.UNKNOWN;
            }

            byte b2 = bytes[2];

            // Masking with 0xFF first stops the sign bit from spreading. Byte 0x90 gives 9, not a
            // negative value.
            int bitrate = (b2 & 0xFF) >> 4;
            // If the bitrate is 0b1111, it is reserved and must not be used.
            if (bitrate == 0xF) {
                return FileType.UNKNOWN;
            }

            return FileType.MPEG_AUDIO;
        }

        return FileType.UNKNOWN;
    }

    /**
     * Callers must supply at least this many bytes, because checkType reads indices 0 to 2 without
     * bounds checks.
     */
    @Override
    public int getByteCount() {return 3;}
}
