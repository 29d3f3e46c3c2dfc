/*
 * Decodes a Data Matrix symbol from a binarized image into a Result. With the PURE_BARCODE hint it
 * treats the image as only the symbol, aligned with the image axes, and samples one pixel per
 * module itself. Otherwise a Detector finds the symbol and supplies its module grid and corner
 * points. Both paths pass a module BitMatrix to the one Decoder, then copy the text, raw bytes and
 * any byte segments or error-correction level into the Result.
 */
package datamatrix;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

public final class DataMatrixReader implements Reader {

  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  /**
   * One Decoder serves every call on this reader, and reset leaves it untouched.
   */
  private final Decoder decoder = new Decoder();

  @Override
  public final Result decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException, ChecksumException {
    DecoderResult decoderResult;
    ResultPoint[] points;
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = image.getBlackMatrix();
      int[] leftTopBlack = bits.getTopLeftOnBit();
      int[] rightBottomBlack = bits.getBottomRightOnBit();
      if (leftTopBlack == null || rightBottomBlack == null) {
        throw NotFoundException.getNotFoundInstance();
      }
      // El tamaño de módulo es la longitud del primer tramo negro de la fila superior
      int width = bits.getWidth();
      int x = leftTopBlack[0];
      int y = leftTopBlack[1];
      // Walks right from the top-left black pixel until the first white one. For example, black
      // from x=10 to 13 stops at x=14, giving a module size of 4.
      while (x < width && bits.get(x, y)) {
        x++;
      }
      // A run that reaches the right edge has no end, so the module size can't be measured.
      if (x == width) {
        throw NotFoundException.getNotFoundInstance();
      }
      int moduleSize = x - leftTopBlack[0];
      if (moduleSize == 0) {
        throw NotFoundException.getNotFoundInstance();
      }
      int top = leftTopBlack[1];
      int bottom = rightBottomBlack[1];
      int left = leftTopBlack[0];
      // Integer division drops partial modules. With corners (10,20) and (49,59) and size 4, this
      // gives 40/4 = 10 columns and 10 rows.
      int matrixWidth = (rightBottomBlack[0] - left + 1) / moduleSize;
      int matrixHeight = (bottom - top + 1) / moduleSize;
      if (matrixWidth <= 0 || matrixHeight <= 0) {
        throw NotFoundException.getNotFoundInstance();
      }
      // Se muestrea el centro de cada módulo
      int nudge = moduleSize / 2;
      // Adding half a module samples each module's centre, e.g. x = 12, 16, 20 for left 10 and
      // size 4.
      int nudgedTop = top + nudge;
      int nudgedLeft = left + nudge;
      BitMatrix pureBits = new BitMatrix(matrixWidth, matrixHeight);
      for (int row = 0; row < matrixHeight; row++) {
        int iOffset = row * moduleSize + nudgedTop;
        for (int column = 0; column < matrixWidth; column++) {
          if (bits.get(column * moduleSize + nudgedLeft, iOffset)) {
            pureBits.set(column, row);
          }
        }
      }
      decoderResult = this.decoder.decode(pureBits);
      // This path finds no corner points, so the shared empty array is used.
      points = NO_POINTS;
    } else {
      DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
      decoderResult = this.decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public final Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
    // With null hints, the Detector path is always taken.
    return decode(image, null);
  }

  @Override
  public final void reset() {
  }
}
