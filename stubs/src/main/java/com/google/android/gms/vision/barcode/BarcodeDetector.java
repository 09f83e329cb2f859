/*
 * Stand-in for Google's barcode detector (com.google.android.gms.vision.barcode), which no
 * registry serves. It decodes the QR code in the picture the stand-in camera sees with ZXing,
 * and hands each code it finds to its processor.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

public class BarcodeDetector {
    private MultiProcessor<Barcode> processor;

    private BarcodeDetector() {
    }

    public void setProcessor(MultiProcessor<Barcode> processor) {
        this.processor = processor;
    }

    public boolean isOperational() {
        return true;
    }

    /** Looks for a QR code in the picture; a picture without one yields nothing. */
    public void detect(File image) throws IOException {
        BufferedImage picture = ImageIO.read(image);
        if (picture == null) {
            throw new IOException("Not an image: " + image);
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        String text;
        try {
            text = new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException e) {
            // The finder patterns can mislead the detector; a picture that holds just the code
            // is then read as one.
            try {
                text = new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            } catch (ReaderException notFound) {
                return;
            }
        }
        if (processor != null) {
            processor.receive(text, new Barcode(text));
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
