/*
 * Hands detected barcodes to a QRCallBack. The MultiProcessor calls create once for each newly
 * tracked barcode, which reports it at once and returns a Tracker with no overrides, so later
 * updates to that barcode are ignored.
 */
package com.elteren.app.util.qrreader;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private QRCallBack callback;

    BarcodeTrackerFactory(QRCallBack callback) {
        this.callback = callback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        callback.QRCodeRead(barcode);
        return new Tracker<Barcode>();
    }

}
