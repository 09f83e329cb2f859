/*
 * Stand-in for Google's barcode (com.google.android.gms.vision.barcode), which no registry
 * serves: the text a detected code holds.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
