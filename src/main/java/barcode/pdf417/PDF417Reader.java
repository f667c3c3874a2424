/*
 * Finds PDF417 symbols in a binary image and decodes each one into a Result. decodeAll asks
 * Detector for point sets, passes points 4 to 7 and a width range taken from all eight points to
 * PDF417ScanningDecoder, and wraps each decoder output with its points, error correction level and
 * any PDF417 metadata. decode runs the detector in single mode and returns the first result, or
 * throws the exception that m_2.a() returns when there is none.
 */
package barcode.pdf417;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kg.PDF417ScanningDecoder;

import mg.Detector;
import mg.PDF417DetectorResult;

import pf.BarcodeFormat;
import pf.BinaryBitmap;
import pf.Reader;
import pf.Result;
import pf.ResultMetadataType;
import pf.ResultPoint;
import pf.d_2;
import pf.h_2;
import pf.m_2;

import wf.DecoderResult;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class PDF417Reader implements Reader {

  /**
   * A shared zero-length array used only to give toArray its element type.
   */
  private static final Result[] EMPTY_RESULTS = new Result[0];

  private static Result[] decodeAll(BinaryBitmap image, Map hints, boolean multiple) throws d_2, h_2, m_2 {
    List results = new ArrayList<>();
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
    // Each entry in the list is an array of eight points, and any of them may be null; the span
    // helpers allow for that.
    for (ResultPoint[] points : (List<ResultPoint[]>) detectorResult.b()) {
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.a(),
              points[4], points[5], points[6], points[7], minPixelSpan(points), maxPixelSpan(points));
      Result result = new Result(decoderResult.h(), decoderResult.e(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.b());
      PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.d();
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      results.add(result);
    }
    return (Result[]) results.toArray(EMPTY_RESULTS);
  }

  /**
   * Takes the largest horizontal distance over four point pairs, with the pairs 6–2 and 7–3 scaled
   * by 17/18; for example, a distance of 180 counts as 170. A pair with a null point counts as 0,
   * so it never raises the maximum.
   */
  private static int maxPixelSpan(ResultPoint[] points) {
    return Math.max(Math.max(pixelDistance(points[0], points[4]), pixelDistance(points[6], points[2]) * 17 / 18),
            Math.max(pixelDistance(points[1], points[5]), pixelDistance(points[7], points[3]) * 17 / 18));
  }

  private static int pixelDistance(ResultPoint a, ResultPoint b) {
    if (a != null && b != null) {
      // The absolute difference of the two c() values is truncated to an int.
      return (int) Math.abs(a.c() - b.c());
    }
    return 0;
  }

  /**
   * This mirrors maxPixelSpan, but uses the minimum and takes a pair with a null point as
   * Integer.MAX_VALUE.
   */
  private static int minPixelSpan(ResultPoint[] points) {
    return Math.min(Math.min(pixelDistanceOrMax(points[0], points[4]), pixelDistanceOrMax(points[6], points[2]) * 17 / 18),
            Math.min(pixelDistanceOrMax(points[1], points[5]), pixelDistanceOrMax(points[7], points[3]) * 17 / 18));
  }

  private static int pixelDistanceOrMax(ResultPoint a, ResultPoint b) {
    if (a != null && b != null) {
      return (int)Math.abs(a.c() - b.c());
    } else {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * The reader keeps no state between calls, so there is nothing to reset.
   */
  @Override
  public void reset() {}

  /**
   * Decodes a single PDF417 barcode in an image and returns the first result found.
   */
  @Override
  public Result decode(BinaryBitmap image, Map hints) throws d_2, h_2, m_2 {
    // With false, the detector is asked for a single symbol.
    Result[] results = decodeAll(image, hints, false);
    if (results.length != 0) {
      Result result = results[0];
      if (result != null) {
        return result;
      }
    }
    throw m_2.a();
  }

  /**
   * Decodes without hints.
   */
  @Override
  public Result decode(BinaryBitmap image) throws d_2, h_2, m_2 {
    return decode(image, null);
  }
}
