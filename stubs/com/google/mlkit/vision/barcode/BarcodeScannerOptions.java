// Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit:barcode-scanning is not available here).
package com.google.mlkit.vision.barcode;

/** Which barcode formats a scanner looks for. */
public class BarcodeScannerOptions {
    /** Bit set of Barcode.FORMAT_* values; 0 means every format. */
    final int barcodeFormats;

    private BarcodeScannerOptions(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public static class Builder {
        private int barcodeFormats;

        public Builder() {
        }

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            barcodeFormats = format;
            for (int more : moreFormats) {
                barcodeFormats |= more;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(barcodeFormats);
        }
    }
}
