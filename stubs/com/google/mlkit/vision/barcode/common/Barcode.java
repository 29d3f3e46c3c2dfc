// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning is not available here).
package com.google.mlkit.vision.barcode.common;

/** A barcode found in an image. */
public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;

    /** Stand-in constructor, used by the stand-in scanner (the real one builds it from its decoder). */
    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
