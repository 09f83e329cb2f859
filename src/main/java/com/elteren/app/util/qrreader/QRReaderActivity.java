/*
 * Scans a QR code with the back camera and returns its text as the activity result. onCreate
 * checks the camera permission and builds a CameraSource whose detector passes hits through
 * BarcodeTrackerFactory to QRCodeRead. The camera starts once the preview surface exists, or right
 * after the permission is granted. The first non-empty code is put in an Intent under QR_DATA with
 * RESULT_OK, and the activity finishes. onPause stops the camera.
 */
package com.elteren.app.util.qrreader;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.elteren.app.R;

import java.io.IOException;

public class QRReaderActivity extends AppCompatActivity implements QRCallBack {
    public static int QR_REQUEST_CODE = 42;
    /**
     * Intent extra key holding the raw QR text.
     */
    public final static String QR_DATA = "qrData";
    private static final String TAG = "QRReaderActivity";
    private static final int REQUEST_GOOGLE_SERVICES_UPDATE = 9001;
    private SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERM = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_reader);

        surfaceView = findViewById(R.id.camera_view);
        // surfaceCreated starts the camera. If permission is still pending, cameraSource is null
        // and the start does nothing.
        surfaceView.getHolder().addCallback(new SurfaceViewCallBack());

        int perm = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (perm== PackageManager.PERMISSION_GRANTED){
            // Only builds the source; starting waits for the surface.
            createCameraSource();
        }
        else {
            Log.e(TAG, "Permission not granted");
            requestCameraPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was interrupted. Finishing without setResult
        // gives the caller RESULT_CANCELED.
        if (requestCode != REQUEST_CAMERA_PERM || grantResults.length == 0) {
            finish();
            return;
        }

        for (int i=0; i < permissions.length; i++) {
            String permission = permissions[i];
            // The bound check guards against a grantResults array shorter than permissions.
            if (permission.equals(Manifest.permission.CAMERA) && i < grantResults.length) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    // Both create and start happen here, because surfaceCreated may already have
                    // run while cameraSource was still null.
                    createCameraSource();
                    startCameraSource();
                }
                else {
                    finish();
                }
            }
        }
    }

    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        }
        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERM);
    }

    @Override
    public void QRCodeRead(final Barcode barcode) {
        // Empty values are ignored, so scanning continues.
        if(barcode.rawValue.isEmpty()) {
            return;
        }

        returnResults(barcode);
    }

    private class SurfaceViewCallBack implements SurfaceHolder.Callback{
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startCameraSource();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    private void createCameraSource() {
        Context context = getApplicationContext();
        // The detector only looks for QR codes.
        BarcodeDetector detector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(this)).build());

        // isOperational is false while the detector's native dependencies are unavailable, and low
        // storage can keep them from arriving. The detector is still used, so it may start working
        // later.
        if (!detector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the sticky low-storage broadcast if one is
            // current, so a non-null result means storage is low.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, getString(R.string.error_insufficient_space), Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.error_insufficient_space));
            }
        }

        // These are requests: the camera picks the closest supported preview size and frame rate.
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .setRequestedFps(15.0f)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (cameraSource != null) {
            // Stops preview and detection while the activity is paused.
            cameraSource.stop();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Suppresses the exit animation.
        overridePendingTransition(0, 0);
    }

    /**
     * CameraSource.start throws SecurityException when the camera permission is missing.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // The error dialog is shown, but the camera start is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, REQUEST_GOOGLE_SERVICES_UPDATE);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                SurfaceView surfaceView = findViewById(R.id.camera_view);
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failed start, the source is released and nulled so later calls skip it,
                // and the activity closes without a result.
                cameraSource.release();
                cameraSource = null;
                finish();
            }
        }
    }

    private void returnResults(Barcode barcode) {
        Intent data = new Intent();
        // Carries the barcode's raw text back to the caller.
        data.putExtra(QR_DATA, barcode.rawValue);
        setResult(RESULT_OK,data);
        finish();
    }
}
