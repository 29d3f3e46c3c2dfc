/*
 * Implements CameraX's ImageProxy as a 240×240 YUV_420_888 frame. Its luminance plane is a QR code
 * drawn by zxing's QRCodeWriter, or all white when the text is null, and its two chroma planes are
 * grey. close sets the volatile closed flag. Tests poll that flag through waitFor while the code
 * under test analyses the frame on another thread.
 */
package in.pribelix.mdm.modules.barcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * A camera frame for the tests: YUV_420_888, its luminance a QR code drawn by zxing's own encoder
 * (or plain white), its chroma grey.
 */
public class QrFrame implements ImageProxy {
    private static final int SIZE = 240;
    /**
     * One byte per pixel in row order, filled once by the constructor and shared by every image
     * that getImage returns.
     */
    private final byte[] luminance = new byte[SIZE * SIZE];
    /**
     * Written by whichever thread closes the frame and read by the test thread, hence volatile.
     */
    public volatile boolean closed;

    public QrFrame(String text) throws Exception {
        // White is the default, so a null text leaves a blank frame with no code.
        Arrays.fill(luminance, (byte) 255);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            for (int i = 0; i < luminance.length; i++) {
                // Index i maps to column i % SIZE and row i / SIZE, so i = 245 is column 5 of row
                // 1. Set modules become black (0) and the rest white.
                luminance[i] = matrix.get(i % SIZE, i / SIZE) ? 0 : (byte) 255;
            }
        }
    }

    @Override
    public Image getImage() {
        // 4:2:0 halves both sides, so each chroma plane is 120×120 = 14400 bytes. The value 128 is
        // the neutral chroma, which leaves the frame grey.
        byte[] chroma = new byte[SIZE * SIZE / 4];
        Arrays.fill(chroma, (byte) 128);
        // The U and V planes share one chroma array. Each row stride equals the plane width
        // because the pixel stride is 1.
        final Image.Plane[] planes = {plane(luminance, SIZE), plane(chroma, SIZE / 2), plane(chroma, SIZE / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return SIZE; }
            @Override public int getHeight() { return SIZE; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(final byte[] data, final int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            // A new wrap on each call starts at position 0, so one reader moving its buffer does
            // not shift another's.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }

    @Override
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Runs the main looper until the condition holds (background threads hand their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about 5 s. The assertion re-checks afterwards, so a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
