// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning is not available here).
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/** Finds the barcodes in images. */
public interface BarcodeScanner {
    /** Scans the image; the task completes with the barcodes found (an empty list when none). */
    Task<List<Barcode>> process(InputImage image);

    /** Releases the scanner; later process calls fail. */
    void close();
}
