/*
 * Stand-in for Google's camera source (com.google.android.gms.vision), which no registry serves.
 * This camera "sees" one image file: the one named by the system property
 * security.camera.image. On start it hands that picture to its detector. With no image set it
 * sees nothing; an image that cannot be read fails the start like a camera that cannot open.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final String IMAGE_PROPERTY = "security.camera.image";

    private final BarcodeDetector detector;

    private CameraSource(BarcodeDetector detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        String image = System.getProperty(IMAGE_PROPERTY);
        if (image != null && !image.isEmpty()) {
            detector.detect(new File(image));
        }
        return this;
    }

    public void stop() {
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final BarcodeDetector detector;

        public Builder(Context context, BarcodeDetector detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
