// Stand-in for ML Kit's BarcodeScanning entry point (com.google.mlkit:barcode-scanning is not
// available here). Its scanner decodes with zxing core: the frame's luminance (the Y plane of a
// YUV_420_888 image) is copied when process() is called, then decoded on a background thread, and
// the returned Task completes with the barcodes found.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Creates barcode scanners. */
public final class BarcodeScanning {
    private static final Executor DECODER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "barcode-decoder");
            thread.setDaemon(true);
            return thread;
        }
    });

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new ZxingBarcodeScanner(options);
    }

    private static final class ZxingBarcodeScanner implements BarcodeScanner {
        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        private volatile boolean closed;

        ZxingBarcodeScanner(BarcodeScannerOptions options) {
            List<BarcodeFormat> formats = new ArrayList<>();
            // Only the QR code bit becomes a format hint and other requested formats are dropped,
            // so a mask without that bit sets no hint and zxing tries every format it knows,
            // unlike ML Kit, which looks only for the requested formats.
            if ((options.barcodeFormats & Barcode.FORMAT_QR_CODE) != 0) {
                formats.add(BarcodeFormat.QR_CODE);
            }
            if (!formats.isEmpty()) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            }
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            if (closed) {
                return Tasks.forException(new IllegalStateException("This detector is already closed!"));
            }
            final LuminanceSource source = luminanceOf(image);
            return Tasks.call(DECODER, new Callable<List<Barcode>>() {
                @Override
                public List<Barcode> call() {
                    return decode(source);
                }
            });
        }

        @Override
        public void close() {
            closed = true;
        }

        private List<Barcode> decode(LuminanceSource source) {
            MultiFormatReader reader = new MultiFormatReader();
            try {
                // QR codes are found in any orientation, so the frame's rotation is not needed.
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                // At most one barcode is returned per image, unlike ML Kit, which returns every
                // barcode it finds in the image.
                return Collections.singletonList(new Barcode(result.getText()));
            } catch (NotFoundException e) {
                return Collections.emptyList();
            }
        }

        /** Copies the Y plane (the luminance) of the frame. */
        private static LuminanceSource luminanceOf(InputImage image) {
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane plane = image.getMediaImage().getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            byte[] luminance = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    luminance[y * width + x] = buffer.get(y * rowStride + x * pixelStride);
                }
            }
            return new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        }
    }
}
