/*
 * Converts a luminance image to black and white for barcode decoding. A single row gets a
 * sharpening filter and one threshold taken from that row's histogram. The whole image uses
 * per-8x8-block thresholds smoothed over a 5x5 block neighbourhood when it is at least 40x40, and
 * otherwise one global threshold from a histogram of sampled rows. Both histogram paths reuse the
 * buckets and rowBuffer fields, which prepareBuffers resets before each fill. The full matrix is
 * cached in binarized after its first successful computation.
 */
package app.barcode2;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

public final class AdaptiveBinarizer extends Binarizer {

    /**
     * Zero-length start value for rowBuffer, so the first prepareBuffers call always allocates a
     * real buffer.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * 32 histogram bins, each covering 8 luminance levels (pixel >> 3); luminance 200, for
     * example, falls in bin 25.
     */
    private final int[] buckets;

    /**
     * Reused row buffer that grows to the widest row seen and never shrinks.
     */
    private byte[] rowBuffer;

    /**
     * Result of the first successful getBlackMatrix call; later calls return this same matrix
     * without recomputing it.
     */
    private BitMatrix binarized;

    // Picks the deepest valley between the two highest peaks of the luminance histogram.
    private static int computeThreshold(int[] source) throws NotFoundException {
        // Called with the 32-bin histogram, so n / 16 below is 2 bins.
        int n = source.length;
        int m = 0, k = 0, p = 0;
        // k ends at the first index of the tallest bin and p at its count.
        for (int i = 0; i < n; i++) {
            if (source[i] > m) {
                m = source[i];
                k = i;
            }
            if (source[i] > p) {
                p = source[i];
            }
        }
        int second = 0;
        int n2 = 0;
        // The second peak's score is the bin count times the squared distance from k, so a smaller
        // bin far from the tallest can beat a tall neighbour.
        for (int i = 0; i < n; i++) {
            int i2 = i - k;
            int n3 = source[i] * i2 * i2;
            if (n3 > n2) {
                n2 = n3;
                second = i;
            }
        }
        // Orders the peaks so k is the higher index, because the valley search below walks down
        // from k toward second.
        if (k <= second) {
            int temp = k;
            k = second;
            second = temp;
        }
        // Peaks two or fewer bins apart give no usable split, so the row or image is rejected.
        if (k - second <= n / 16) {
            throw NotFoundException.getNotFoundInstance();
        }
        int best = k - 1;
        n2 = -1;
        // Valley score rises with distance from second (squared), distance from k and a low count.
        // With second=4, k=20, p=100 and bin 12 holding 10, the score is 8*8*8*90 = 46080.
        for (int i = k - 1; i > second; i--) {
            int i2 = i - second;
            i2 = i2 * i2 * (k - i) * (p - source[i]);
            if (i2 > n2) {
                best = i;
                n2 = i2;
            }
        }
        // Turns the bin index back into a luminance level; bin 12, for example, gives threshold
        // 96.
        return best << 3;
    }

    /**
     * Must run before each histogram fill, because buckets persists across calls and would
     * otherwise keep earlier counts.
     */
    private void prepareBuffers(int width) {
        if (rowBuffer.length < width) {
            rowBuffer = new byte[width];
        }

        for (int i = 0; i < 32; i++) {
            buckets[i] = 0;
        }
    }

    public AdaptiveBinarizer(LuminanceSource source) {
        super(source);
        rowBuffer = EMPTY_BYTES;
        buckets = new int[32];
    }

    @Override
    public BitArray getBlackRow(int y, BitArray row) throws NotFoundException {
        LuminanceSource source = getLuminanceSource();
        int width = source.getWidth();
        // Reuses the caller's BitArray when it is wide enough, cleared of old bits; otherwise a
        // new one is made, so callers must use the returned array.
        if (row.getSize() < width) {
            row = new BitArray(width);
        } else {
            row.clear();
        }

        prepareBuffers(width);
        byte[] localLuminances = source.getRow(y, rowBuffer);
        int[] localBuckets = buckets;
        int x;
        for (x = 0; x < width; x++) {
            int pixel = localLuminances[x] & 0xff;
            localBuckets[pixel >> 3]++;
        }
        // The threshold comes from this row alone and throws NotFoundException when the histogram
        // has no two well-separated peaks.
        int threshold = computeThreshold(localBuckets);

        if (width < 3) {
            // Special case for very small images
            for (x = 0; x < width; x++) {
                if ((localLuminances[x] & 0xff) < threshold) {
                    row.set(x);
                }
            }
        } else {
            int left = localLuminances[0] & 0xff;
            int center = localLuminances[1] & 0xff;
            // Only inner pixels are filtered, so the first and last pixel are never set here. With
            // left = right = 100 and center = 60, luminance is (240 - 200) / 2 = 20, pushing a
            // dark centre darker.
            for (x = 1; x < width - 1; x++) {
                int right = localLuminances[x + 1] & 0xff;
                // A simple -1 4 -1 box filter with a weight of 2.
                int luminance = ((center << 2) - left - right) / 2;
                if (luminance < threshold) {
                    row.set(x);
                }
                left = center;
                center = right;
            }
        }
        return row;
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        if (binarized != null) {
            return binarized;
        }

        LuminanceSource source = getLuminanceSource();

        int width = source.getWidth();
        int height = source.getHeight();

        // At 40 pixels there are at least 5 blocks each way, which the 5x5 neighbourhood average
        // below needs.
        if (width >= 40 && height >= 40) {
            // Local thresholds computed per 8x8 block
            byte[] bytes = source.getMatrix();
            int i, j;
            int px, py;
            // Block counts round up: a width of 100 gives 12 full blocks plus one, 13 in all.
            int sub_width = width >> 3;
            if ((width & 0x07) != 0) {
                sub_width++;
            }
            int sub_height = height >> 3;
            if ((height & 0x07) != 0) {
                sub_height++;
            }
            int[][] blackPoints = new int[sub_height][sub_width];

            for (py = 0; py < sub_height; py++) {
                int yoffset = py << 3;
                int maxYOffset = height - 8;
                // The last block is clamped to the edge and overlaps its neighbour; for a height
                // of 100 the 13th block starts at row 92, not 96.
                if ((yoffset > maxYOffset)) {
                    yoffset = maxYOffset;
                }
                for (px = 0; px < sub_width; px++) {
                    int xoffset = px << 3;
                    int maxXOffset = width - 8;
                    if ((xoffset > maxXOffset)) {
                        xoffset = maxXOffset;
                    }
                    int sum = 0;
                    int min = 255;
                    int max = 0;
                    int offset = yoffset * width + xoffset;
                    // Min and max are tracked row by row only until the range exceeds 24. The
                    // inner loop then adds the remaining rows and break ends the block, so sum
                    // always covers all 64 pixels.
                    for (i = 0; i < 8; i++) {
                        for (j = 0; j < 8; j++) {
                            int t = (bytes[offset + j] & 0xff);
                            sum += t;
                            if (t < min) {
                                min = t;
                            }
                            if (t > max) {
                                max = t;
                            }
                        }
                        if ((max - min) > 24) {
                            // enough contrast: only sum up the remaining rows
                            for (i++, offset += width; i < 8; i++, offset += width) {
                                for (j = 0; j < 8; j++) {
                                    sum += (bytes[offset + j] & 0xff);
                                }
                            }
                            break;
                        }
                        offset += width;
                    }
                    // Dividing by 64 through a shift of 6 gives the block mean.
                    int average = sum >> 6;
                    // Low-contrast blocks default to half their minimum. Blocks with top and left
                    // neighbours use the weighted neighbour value (up + 2*left + up-left) / 4 when
                    // the minimum is below it: neighbours 80, 100 and 60 give 85, so min 70 yields
                    // 85, while min 90 keeps 45.
                    if ((max - min) <= 24) {
                        average = min / 2;
                        if (py > 0 && px > 0) { // low contrast: derive from the neighbouring blocks
                            int bp = (blackPoints[py - 1][px] + (2 * blackPoints[py][px - 1]) + blackPoints[py - 1][px - 1]) / 4;
                            if (min < bp) {
                                average = bp;
                            }
                        }
                    }
                    blackPoints[py][px] = average;
                }
            }

            BitMatrix bm = new BitMatrix(width, height);
            for (py = 0; py < sub_height; py++) {
                int yoffset = py << 3;
                int maxYOffset = height - 8;
                if ((yoffset > maxYOffset)) {
                    yoffset = maxYOffset;
                }
                for (px = 0; px < sub_width; px++) {
                    int xoffset = px << 3;
                    int maxXOffset = width - 8;
                    if (xoffset > maxXOffset) {
                        xoffset = maxXOffset;
                    }
                    // Clamps the window centre to [2, count-3] so edge blocks borrow inner
                    // neighbours; px 0, for example, averages blocks 0 to 4.
                    int left = ((px < 2) ? 2 : ((px > sub_width - 3) ? (sub_width - 3) : px));
                    int top = ((py < 2) ? 2 : ((py > sub_height - 3) ? (sub_height - 3) : py));
                    int sum = 0;
                    for (i = -2; i <= 2; i++) {
                        int[] blackRow = blackPoints[top + i];
                        sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
                    }
                    int average = sum / 25;
                    int offset = yoffset * width + xoffset;
                    for (i = 0; i < 8; i++) {
                        for (j = 0; j < 8; j++) {
                            // Pixels at or below the local threshold become black. set never
                            // clears, so a pixel in an overlapping edge block is black if either
                            // block marks it.
                            if ((bytes[offset + j] & 0xff) <= average) {
                                bm.set(xoffset + j, yoffset + i);
                            }
                        }
                        offset += width;
                    }
                }
            }
            binarized = bm;
        } else {
            // Small images: one global threshold from a histogram of sampled rows
            source = getLuminanceSource();
            width = source.getWidth();
            height = source.getHeight();
            BitMatrix matrix = new BitMatrix(width, height);

            prepareBuffers(width);
            int[] localBuckets = buckets;
            // Samples rows at 1/5 to 4/5 of the height and the middle three fifths of each row; a
            // 30x30 image uses rows 6, 12, 18 and 24 and columns 6 to 23.
            for (int y = 1; y < 5; y++) {
                int row = height * y / 5;
                byte[] localLuminances = source.getRow(row, rowBuffer);
                int right = (width << 2) / 5;
                for (int x = width / 5; x < right; x++) {
                    int pixel = localLuminances[x] & 0xff;
                    localBuckets[pixel >> 3]++;
                }
            }
            // A NotFoundException here propagates and leaves binarized null, so a later call
            // recomputes. Otherwise every pixel strictly below the threshold is set.
            int threshold = computeThreshold(localBuckets);

            byte[] localLuminances = source.getMatrix();
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    int pixel = localLuminances[offset + x] & 0xff;
                    if (pixel < threshold) {
                        matrix.set(x, y);
                    }
                }
            }
            binarized = matrix;
        }
        return binarized;
    }
}
