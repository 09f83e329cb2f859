/*
 * Callback for each newly detected barcode.
 */
package com.elteren.app.util.qrreader;

import com.google.android.gms.vision.barcode.Barcode;

interface QRCallBack {
    void QRCodeRead(final Barcode barcode);
}
