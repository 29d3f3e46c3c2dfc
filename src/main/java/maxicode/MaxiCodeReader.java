package maxicode;

import com.google.zxing.maxicode.decoder.Decoder;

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

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

/**
 * Decodes a MaxiCode from an image that holds only the barcode.
 */
public final class MaxiCodeReader implements Reader {

    private static final ResultPoint[] emptyPoints = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    /**
     * Samples the 30x33 MaxiCode grid from the barcode's bounds and decodes it.
     * Only pure barcodes ({@code PURE_BARCODE} hint) are supported.
     */
    @Override
    public final Result decode(BinaryBitmap image, Map hints)
            throws ChecksumException, FormatException, NotFoundException {

        // Only pure-barcode images are read. Without the hint, decoding stops with
        // NotFoundException.
        if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.getNotFoundInstance();
        }

        BitMatrix bits = image.getBlackMatrix();
        int[] leftTopBlack = bits.getEnclosingRectangle();
        // No black region was found, so there is nothing to sample.
        if (leftTopBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        int xLeft = leftTopBlack[0];
        int yTop = leftTopBlack[1];
        int iW = leftTopBlack[2];
        int iH = leftTopBlack[3];

        BitMatrix matrix = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++) {
            // Each row is sampled at its centre: yTop + (y*iH + iH/2)/33. With iH=66, row 0 reads
            // yTop+1 and row 32 reads yTop+65.
            int iy = yTop + ((y * iH) + (iH / 2)) / 33;
            // With iW=60, x=0 samples xLeft+1 on even rows and xLeft+2 on odd rows, because of the
            // half-module shift.
            for (int x = 0; x < 30; x++) {
                // odd rows are shifted by half a module
                int ix = xLeft + ((x * iW) + (iW / 2) + (((y & 0x01) * iW) / 2)) / 30;
                if (bits.get(ix, iy)) {
                    matrix.set(x, y);
                }
            }
        }

        DecoderResult decoderResult = decoder.decode(matrix);
        // MaxiCode results report no points, so the one shared empty array is reused.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), emptyPoints, BarcodeFormat.MAXICODE);
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public final Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public final void reset() {
        // do nothing
    }
}
