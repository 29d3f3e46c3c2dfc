package maxicode;

import e4.c_2;

import java.util.Map;

import p3.a_2;
import p3.d_2;
import p3.e_2;
import p3.f_2;
import p3.j_2;
import p3.l_2;
import p3.n_2;
import p3.o_2;
import p3.p_2;

import app.barcode2.b_2;

/**
 * Decodes a MaxiCode from an image that holds only the barcode.
 */
public final class MaxiCodeReader implements l_2 {

    private static final p_2[] emptyPoints = new p_2[0];
    private final c_2 decoder = new c_2();

    /**
     * Samples the 30x33 MaxiCode grid from the barcode's bounds and decodes it.
     * Only pure barcodes ({@code PURE_BARCODE} hint) are supported.
     */
    @Override
    public final n_2 a(p3.c_2 image, Map hints)
            throws d_2, f_2, j_2 {

        // Only pure-barcode images are read. Without the hint, decoding stops with j_2.a().
        if (hints == null || !hints.containsKey(e_2.PURE_BARCODE)) {
            throw j_2.a();
        }

        b_2 bits = image.a();
        int[] leftTopBlack = bits.e();
        // No black region was found, so there is nothing to sample.
        if (leftTopBlack == null) {
            throw j_2.a();
        }

        int xLeft = leftTopBlack[0];
        int yTop = leftTopBlack[1];
        int iW = leftTopBlack[2];
        int iH = leftTopBlack[3];

        b_2 matrix = new b_2(30, 33);
        for (int y = 0; y < 33; y++) {
            // Each row is sampled at its centre: yTop + (y*iH + iH/2)/33. With iH=66, row 0 reads
            // yTop+1 and row 32 reads yTop+65.
            int iy = yTop + ((y * iH) + (iH / 2)) / 33;
            // With iW=60, x=0 samples xLeft+1 on even rows and xLeft+2 on odd rows, because of the
            // half-module shift.
            for (int x = 0; x < 30; x++) {
                // odd rows are shifted by half a module
                int ix = xLeft + ((x * iW) + (iW / 2) + (((y & 0x01) * iW) / 2)) / 30;
                if (bits.c(ix, iy)) {
                    matrix.k(x, y);
                }
            }
        }

        w3.e_2 result = decoder.b(matrix);
        // MaxiCode results report no points, so the one shared empty array is reused.
        n_2 decoderResult = new n_2(result.g(), result.d(), emptyPoints, a_2.MAXICODE);
        String ecLevel = result.b();
        if (ecLevel != null) {
            decoderResult.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return decoderResult;
    }

    @Override
    public final n_2 b(p3.c_2 image) throws d_2, f_2, j_2 {
        return a(image, null);
    }

    @Override
    public final void c() {
        // do nothing
    }
}
