/*
 * Encodes text as a PDF417 symbol and draws it into a BitMatrix of roughly the requested size.
 * encode checks the format, applies hints to the PDF417 encoder and sets the margin and error
 * correction level, then calls encodeMatrix. encodeMatrix runs the encoder, rotates the module
 * grid when its orientation disagrees with the requested width and height, and picks the largest
 * whole-number scale that fits. drawMatrix copies each set cell into the output with the margin
 * added.
 */
package barcode.pdf417;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

import ng.Compaction;
import ng.Dimensions;
import ng.PDF417;

import pf.BarcodeFormat;
import pf.EncodeHintType;
import pf.Writer;

import wf.BitMatrix;

/**
 * This object renders a PDF417 code as a BitMatrix.
 */
public final class PDF417Writer implements Writer {

    /**
     * The output is the matrix size plus twice the margin in each direction. y starts at j() -
     * margin - 1 and decreases, so input row 0 goes to the highest y and each later row one step
     * lower.
     */
    private static BitMatrix drawMatrix(byte[][] matrix, int margin) {
        BitMatrix matrixOut;
        BitMatrix output = new BitMatrix(matrix[0].length + (margin * 2), matrix.length + (margin * 2));
        matrixOut = output;
        matrixOut.b();
        int y = matrixOut.j() - margin - 1;
        int i = 0;
        while (i < matrix.length) {
            byte[] row = matrix[i];
            for (int x = 0; x < matrix[0].length; x++) {
                if (row[x] == (byte) 1) {
                    matrixOut.t(x + margin, y);
                }
            }
            i++;
            y--;
        }
        return matrixOut;
    }

    private static BitMatrix encodeMatrix(PDF417 encoder, String msg, int i, int width, int height, int margin) {
        encoder.generateBarcodeLogic(msg, i);
        boolean rotated = false;
        // The grid is first fetched with arguments 1 and 4 only to compare its shape and size with
        // the request.
        byte[][] scaledMatrix = encoder.f().b(1, 4);
        // The grid is rotated when "taller than wide" differs between the requested size and the
        // grid. For example, a 400×200 request with a grid 20 wide and 60 tall is rotated.
        if ((height > width) != (scaledMatrix[0].length < scaledMatrix.length)) {
            scaledMatrix = rotate(scaledMatrix);
            rotated = true;
        }
        int scaleX = width / scaledMatrix[0].length;
        int scaleY = height / scaledMatrix.length;
        // For example, a grid 120 wide and 60 tall in a 400×200 request gives scales 3 and 3, so
        // the grid is fetched again with 3 and 12. A scale of 1 or 0 keeps the first grid.
        int scale = Math.min(scaleX, scaleY);
        if (scale > 1) {
            byte[][] scaledMatrix2 = encoder.f().b(scale, scale << 2);
            return drawMatrix(rotated ? rotate(scaledMatrix2) : scaledMatrix2, margin);
        }
        return drawMatrix(scaledMatrix, margin);
    }

    private static byte[][] rotate(byte[][] input) {
        // The result has the input's column count as rows and its row count as columns.
        // input[y][x] goes to result[x][rows - 1 - y]; in a 2×3 input, input[0][0] lands at
        // result[0][1].
        byte[][] result = (byte[][]) Array.newInstance(byte.class, new int[]{input[0].length, input.length});
        for (int y = 0; y < input.length; y++) {
            int yOut = (input.length - y) - 1;
            for (int x = 0; x < input[0].length; x++) {
                result[x][yOut] = input[y][x];
            }
        }
        return result;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();
        // A margin of 30 and error correction level 2 apply unless hints override them.
        int margin = 30;
        int errorCorrectionLevel = 2;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // Most hint values are read through toString, so both strings and typed values are
                // accepted. The dimensions hint, however, must be a Dimensions object.
                encoder.setCompact(Boolean.parseBoolean(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                // The arguments are passed in the order max cols, min cols, max rows, min rows.
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        return encodeMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
    }
}
