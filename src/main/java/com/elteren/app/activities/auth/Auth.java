/*
 * Drives QR-code login. The activity starts a QR scanner for a result and parses the scanned text
 * into a nonce, session data and an optional node. It turns the nonce into a hash with IdmAuth and
 * hands all three to a QRAuthRequest, which is sent through SendRequest. A device that
 * InstanceSettings reports as not activated gets an alert whose button opens Settings, though the
 * screen is still built behind it. Separate buttons open FingerprintDialog (API 23 and up only)
 * and LaunchPad.
 */
package com.elteren.app.activities.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elteren.app.R;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.activities.settings.Settings;
import com.elteren.app.util.crypto.IdmAuth;
import com.elteren.app.util.network.SendRequest;
import com.elteren.app.util.qrreader.QRReaderActivity;
import com.elteren.app.util.settings.InstanceSettings;

import java.util.HashMap;

/**
 * Activity for user authentication using various mechanisms, such as QR codes
 * and biometrics.
 */
public class Auth extends AppCompatActivity implements View.OnClickListener {
    /**
     * Log tag, used when the scanner returns an unexpected result.
     */
    static String TAG = "AUTH";
    public static final String AUTH_TRANSITION = "fromAuth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alert does not stop onCreate: the layout and listeners below are still set up, and
        // Settings opens only when the user presses OK.
        if (!InstanceSettings.isActivated(this)) {
            UnregisteredDevice();
        }
        setContentView(R.layout.activity_auth);
        setSupportActionBar(findViewById(R.id.auth_toolbar));

        // Both buttons share this activity's onClick, which dispatches on the view id.
        findViewById(R.id.auth_to_launchpad).setOnClickListener(this);
        findViewById(R.id.fingerprint_start).setOnClickListener(this);

        initFAB();
    }

    private void initFAB() {
        final FloatingActionButton qrButton = findViewById(R.id.qr_launch_button);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQR();
            }
        });
    }

    private void createFingerprintDialog(){
        DialogFragment fingerprintDialog = new FingerprintDialog();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The transaction is handed to show, which commits it; the tag only names the fragment
        // inside the fragment manager.
        fingerprintDialog.show(transaction,"FSDF");
    }

    /** Launch the QRReaderActivity so that the user can scan the QR Code. */
    private void startQR() {
        Intent launchQR = new Intent(this, QRReaderActivity.class);
        // The request code lets onActivityResult recognise the scanner's reply; the scanned text
        // arrives there, not here.
        startActivityForResult(launchQR, QRReaderActivity.QR_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        /* If succesful, let us check the authentication and then log in. */
        if (requestCode == QRReaderActivity.QR_REQUEST_CODE
                && resultCode == RESULT_OK) {
            // The scanner puts the raw text under the qrData extra. If that text is not valid
            // JSON, getJson returns null and getAuthData gives an empty map.
            String data = intent.getStringExtra("qrData");
            QRAuthJSON qrJson = new QRAuthJSON(QRAuthJSON.getJson(data));
            HashMap<String, String> authData = qrJson.getAuthData();
            // Only a failed parse empties the map. Valid JSON that lacks some keys still yields
            // all three keys, with empty values, and goes on to authentication.
            if (authData.isEmpty()) {
                invalidQRCode();
                return;
            }
            beginAuthentication(authData);
        } else {
            // Covers every other request code as well as a cancelled scan, so backing out of the
            // scanner only logs.
            Log.d(TAG, "Unexpected result from QRReaderActivity");
        }
    }

    private void beginAuthentication(HashMap<String, String> authData) {
        // The nonce itself is never sent; only the hash that IdmAuth derives from it is passed on
        // as the auth data.
        String authHash =
                IdmAuth.getAuthHash(this, authData.get(QRAuthJSON.NONCE));

        sendAuth(
                authHash,
                authData.get(QRAuthJSON.SESSDATA),
                authData.get(QRAuthJSON.NODE)
        );
    }

    /** @param node is optional and can be empty. */
    private void sendAuth(String authData, String sessData, String node) {
        // Supplies what URLCreator and RequestTool need to build the URL and the connection, plus
        // the product version that picks the body format.
        HashMap<String, String> settings =
                InstanceSettings.getInstanceSettings(this);
        QRAuthRequest qrRequest =
                new QRAuthRequest(settings, authData, sessData, node, this);
        // The handler is set before execute is called on a new SendRequest. This activity is
        // passed in so the callback can show toasts on it.
        qrRequest.setHandler();
        new SendRequest().execute(qrRequest);
    }

    /** Let the user know the QR is invalid. */
    private void invalidQRCode() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(this.getString(R.string.qr_auth_alert_title));
        alert.setMessage(this.getString(R.string.qr_auth_alert_message));
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    private void UnregisteredDevice() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(this.getString(R.string.qr_auth_alert_missing_profile_title));
        alert.setMessage(this.getString(R.string.qr_auth_alert_missing_profile_message));
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed first, then Settings opens so the user can
                        // register the device; this activity stays on the back stack below it.
                        launchSettings();
                    }
                });
        alert.show();
    }

    private void goToLaunchpad() {
        Intent intent = new Intent();
        intent.setClass(this, LaunchPad.class);
        startActivity(intent);
    }

    private void launchSettings() {
        Intent intent = new Intent();
        intent.setClass(this, Settings.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            /* Fingerprint only for API 23 and up. */
            case R.id.fingerprint_start:
                // FingerprintManager exists only from API 23 (M), so on older devices the tap does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)   createFingerprintDialog();           break;
            // As the last case it needs no break.
            case R.id.auth_to_launchpad: goToLaunchpad();
        }
    }
}
