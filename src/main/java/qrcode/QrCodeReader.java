/*
 * Finds and decodes a QR code in a binarized image by one of two paths. With the `PURE_BARCODE`
 * hint, it assumes the image holds only an axis-aligned code and rebuilds the module grid from the
 * bounding box of the black pixels. Otherwise the ZXing `Detector` locates the code and supplies
 * both the sampled grid and its points. Both paths hand the grid to one shared `Decoder`, then
 * wrap the text, raw bytes and points in a `Result`, adding byte segments, error-correction level
 * and structured-append data when the decoder returns them.
 */
package qrcode;

import java.util.List;
import java.util.Map;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.FormatException;

import com.google.zxing.qrcode.detector.Detector;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

/**
 * This implementation can detect and decode QR Codes in an image.
 */
public final class QrCodeReader implements Reader {

  /**
   * Pure-barcode results report no corner points, and this one empty array serves every such
   * result.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  /**
   * Shared by both paths and reused across calls.
   */
  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a QR code in an image.
   *
   * @return the decoded result
   * @throws NotFoundException if a QR code cannot be found
   */
  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    // Null hints always select the detector path.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws ChecksumException, FormatException, NotFoundException {
    DecoderResult decoderResult;
    ResultPoint[] points;
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      // The image holds only the code: sample it module by module.
      BitMatrix matrix = image.getBlackMatrix();
      int[] leftTopBlack = matrix.getTopLeftOnBit();
      int[] rightBottomBlack = matrix.getBottomRightOnBit();
      // An image with no black pixel has no corner to anchor on.
      if (leftTopBlack == null || rightBottomBlack == null) {
        throw NotFoundException.getNotFoundInstance();
      }
      int height = matrix.getHeight();
      int width = matrix.getWidth();
      int x = leftTopBlack[0];
      int y = leftTopBlack[1];
      boolean inBlack = true;
      int transitions = 0;
      // Walk the diagonal from the top-left corner to measure the module size.
      for (; x < width && y < height; x++, y++) {
        if (inBlack != matrix.get(x, y)) {
          // Starting on black, the diagonal crosses the finder pattern's 1:1:3:1:1 dark and light
          // bands. The fifth colour change is the first light module past the pattern, 7 modules
          // from the corner. For example, with 4-pixel modules, x stops 28 pixels in.
          if (++transitions == 5) {
            break;
          }
          inBlack ^= true;
        }
      }
      // Reaching an edge means the fifth change never came, so there is no finder pattern on the
      // diagonal.
      if (x == width || y == height) {
        throw NotFoundException.getNotFoundInstance();
      }
      // The finder pattern is 7 modules wide, so for example 28 pixels / 7 gives a module size of
      // 4.0.
      float moduleSize = (x - leftTopBlack[0]) / 7.0f;
      int top = leftTopBlack[1];
      int bottom = rightBottomBlack[1];
      int left = leftTopBlack[0];
      int right = rightBottomBlack[0];
      // An inverted box, or one that is a single pixel wide or tall, cannot hold a code.
      if (left >= right || top >= bottom) {
        throw NotFoundException.getNotFoundInstance();
      }
      int size = bottom - top;
      if (size != right - left) {
        // Treat the code as square.
        right = left + size;
        // The widened box must still lie inside the image.
        if (right >= matrix.getWidth()) {
          throw NotFoundException.getNotFoundInstance();
        }
      }
      // The pixel span is inclusive, hence the +1. For example, left 10, right 93 and module size
      // 4.0 give round(84 / 4) = 21 modules.
      int matrixWidth = Math.round((right - left + 1) / moduleSize);
      int matrixHeight = Math.round((size + 1) / moduleSize);
      if (matrixWidth <= 0 || matrixHeight <= 0) {
        throw NotFoundException.getNotFoundInstance();
      }
      // A grid that is not square cannot be a QR code.
      if (matrixHeight != matrixWidth) {
        throw NotFoundException.getNotFoundInstance();
      }
      // Sample from the middle of each module.
      int nudge = (int) (moduleSize / 2.0f);
      // For example, a module size of 4.0 gives a nudge of 2, so each sample lands 2 pixels into
      // its module.
      top += nudge;
      left += nudge;
      // Measures how far past right the last sample column lands after the nudge. A shift back of
      // up to nudge pixels is tolerated; anything more means the module size is too far off.
      // Example: left 12, (20 × 4) + 12 − 93 = −1, so no shift is needed.
      int nudgedTooFarRight = (int) ((matrixWidth - 1) * moduleSize) + left - right;
      if (nudgedTooFarRight > 0) {
        if (nudgedTooFarRight > nudge) {
          throw NotFoundException.getNotFoundInstance();
        }
        left -= nudgedTooFarRight;
      }
      // The same check for the last sample row against bottom.
      int nudgedTooFarDown = (int) ((matrixHeight - 1) * moduleSize) + top - bottom;
      if (nudgedTooFarDown > 0) {
        if (nudgedTooFarDown > nudge) {
          throw NotFoundException.getNotFoundInstance();
        }
        top -= nudgedTooFarDown;
      }
      BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
      for (int row = 0; row < matrixHeight; row++) {
        // The int cast truncates, so each sample position rounds down inside its module.
        int rowOffset = (int) (row * moduleSize) + top;
        for (int col = 0; col < matrixWidth; col++) {
          if (matrix.get((int) (col * moduleSize) + left, rowOffset)) {
            bits.set(col, row);
          }
        }
      }
      // Hints pass through so the decoder can act on them as well.
      decoderResult = decoder.decode(bits, hints);
      points = NO_POINTS;
    } else {
      // The detector both locates the code and samples its grid, and also returns the points it
      // found.
      DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
      decoderResult = decoder.decode(detectorResult.getBits(), hints);
      points = detectorResult.getPoints();
    }

    // Let the decoder's extra result data adjust the points.
    if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
      ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
    }

    // For the pure path, points is the empty array, so the result carries no locations.
    Result result =
        new Result(
            decoderResult.getText(),
            decoderResult.getRawBytes(),
            points,
            BarcodeFormat.QR_CODE);
    // Each metadata key is added only when the decoder supplied a value; a null value adds no key.
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // The sequence number and parity are added as a pair, and only when the code belongs to a
    // structured-append series.
    if (decoderResult.hasStructuredAppend()) {
      result.putMetadata(
          ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
          decoderResult.getStructuredAppendSequenceNumber());
      result.putMetadata(
          ResultMetadataType.STRUCTURED_APPEND_PARITY,
          decoderResult.getStructuredAppendParity());
    }
    return result;
  }

  /**
   * Decoding keeps no per-call state, so there is nothing to clear.
   */
  @Override
  public void reset() {
    // do nothing
  }
}
