/*
 * Shows a fingerprint prompt in a dialog fragment that listens only while it is resumed. Each
 * resume starts a FingerprintManager authentication whose CryptoObject wraps the signature from
 * FingerPrint.getSignature. Each pause cancels that authentication through the shared cancellation
 * signal. On success the dialog signs a random value with the unlocked signature and then closes.
 * Errors are passed to the base callback and leave the dialog open.
 */
package com.elteren.app.activities.auth;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.elteren.app.R;
import com.elteren.app.util.biometric.FingerPrint;

import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

public class FingerprintDialog extends DialogFragment{


    /**
     * Looked up in onCreateView, which runs before onResume, so startListening finds it already
     * set.
     */
    private FingerprintManager fingerprintManager;
    /**
     * Non-null only while listening; stopListening clears it, so a second pause does nothing.
     */
    private CancellationSignal cancellationSignal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);

        fingerprintManager = getContext().getSystemService(FingerprintManager.class);

        setCancel(v);
        return v;

    }

    private void setCancel(View v){

        Button cancelButton = v.findViewById(R.id.fingerprint_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onResume(){

        super.onResume();
        // Pairing start with onResume and stop with onPause releases the sensor whenever the
        // dialog leaves the foreground and arms it again on return.
        startListening();

    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    void startListening(){
        cancellationSignal = new CancellationSignal();

        fingerprintManager.authenticate(
                new FingerprintManager.CryptoObject(
                        FingerPrint.getSignature((AppCompatActivity) getActivity())
                ),
                cancellationSignal,
                0, // flags
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        try {
                            // The signature comes back through the authentication result, now
                            // unlocked for signing.
                            Signature sig = result.getCryptoObject().getSignature();
                            long nonce = new SecureRandom().nextLong()
                                    ;
                            // byteValue keeps only the low eight bits of the random long, so a
                            // single byte is fed to the signature.
                            sig.update(Long.valueOf(nonce).byteValue());

                            byte[]  sigHash = sig.sign();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                FingerPrint.bytesToHex(sigHash);

                        } catch (SignatureException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try, so the dialog closes on success whether or not
                        // signing threw.
                        dismiss();
                    }

                },
                null // handler
        );
    }

    void stopListening(){

        // Guards against a pause that comes before any start, or after a stop.
        if(cancellationSignal == null) return;
        cancellationSignal.cancel();
        cancellationSignal = null;
    }
}
