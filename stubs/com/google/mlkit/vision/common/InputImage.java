// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common is not available here).
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

/** An image handed to an ML Kit detector: here a camera frame (android.media.Image) in YUV_420_888. */
public final class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 is supported by this stand-in.");
        }
        return new InputImage(image, rotationDegrees);
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public int getWidth() {
        return mediaImage.getWidth();
    }

    public int getHeight() {
        return mediaImage.getHeight();
    }
}
