/*
 * Manages one RSA signing key pair in the Android keystore under the alias FINGER_PRINT_KEY.
 * getPublicKey creates the pair on first use and returns its encoded public key as hex text.
 * getSignature loads the private key, creating it through getPublicKey if needed, and returns a
 * SHA256withRSA Signature ready to sign. The key requires user authentication and stays usable for
 * 3600 seconds after the user authenticates. Errors are printed; getSignature also shows them in a
 * toast and returns null.
 */
package com.elteren.app.util.biometric;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class FingerPrint {

	private static final String PROVIDER = "AndroidKeyStore";
	private static final String SIGNATURE = "SHA256withRSA";
    private static final String FINGER_PRINT_KEY = "fingerPrintKey";

	@RequiresApi(api = Build.VERSION_CODES.M)
	@TargetApi(23)
	public static String getPublicKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            // The Android keystore takes no input stream, but it must be loaded before any alias
            // lookup.
            keyStore.load(null);
            // A missing certificate means the pair does not exist yet; generating it here lets the
            // lookup on the next line succeed.
            if (keyStore.getCertificate(FINGER_PRINT_KEY) == null) {
                generateKey();
            }
            PublicKey publicKey = keyStore.getCertificate(FINGER_PRINT_KEY).getPublicKey();
            StringBuilder str = new StringBuilder();
            for (byte b: publicKey.getEncoded()){
                // Each byte is masked to 0..255 and written as eight hex digits, so the byte -1
                // becomes "0x000000ff, ".
                str.append(String.format("0x%08x, ", (0xFF & b)));
            }
            return str.toString();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return "";
    }
	
	public static String bytesToHex(byte[] data) {
	    int len = data.length;
	    StringBuilder output= new StringBuilder();
	   for (int i=0; i<len; i++) {
	        // %X prints a negative byte as its unsigned value, so the byte -1 becomes "0xFF, " and
	        // the byte 10 becomes "0x0A, ".
	        output.append(String.format("0x%02X, ", data[i]));
	    }

	    return output.toString();
	}
	
	public static Signature getSignature(AppCompatActivity activity) {
		try {
			Signature signature = Signature.getInstance(SIGNATURE);
			KeyStore keyStore = KeyStore.getInstance(PROVIDER);
			keyStore.load(null);
			// Keystore keys have no password, so null is passed; getKey returns null when the
			// alias does not exist.
			PrivateKey key = (PrivateKey) keyStore.getKey(FINGER_PRINT_KEY, null);
			if(key == null) {
				// getPublicKey is called only so that it generates the pair; its return value is
				// not needed.
				getPublicKey();
				key = (PrivateKey) keyStore.getKey(FINGER_PRINT_KEY, null);
			}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                bytesToHex(keyStore.getCertificate(FINGER_PRINT_KEY).getPublicKey().getEncoded());
			// If the user has not authenticated within the 3600-second window, initSign throws a
			// GeneralSecurityException subtype, which the catch below turns into a toast.
			signature.initSign(key);
			return signature;
		} catch (GeneralSecurityException | IOException e) {
			e.printStackTrace();
			Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
		return null;
	}

	@TargetApi(23)
	private static void generateKey() throws GeneralSecurityException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
		// The key can only sign, with SHA-256 or SHA-512 and PKCS#1 padding, which matches the
		// SHA256withRSA algorithm used in getSignature.
		keyPairGenerator.initialize(
				new KeyGenParameterSpec.Builder(FINGER_PRINT_KEY,
						KeyProperties.PURPOSE_SIGN)
						.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
						.setUserAuthenticationRequired(true)
						.setUserAuthenticationValidityDurationSeconds(3600)
						.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
						.build());
		keyPairGenerator.generateKeyPair();
	}

	/**
	 * Returns true only on API 23 or later with fingerprint hardware present and at least one
	 * enrolled fingerprint; a SecurityException, such as a missing permission, yields false.
	 */
	private boolean hasSensor(AppCompatActivity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManager mFingerprintManager = (FingerprintManager) activity
					.getBaseContext().getSystemService(Context.FINGERPRINT_SERVICE);

			try {
				if (!mFingerprintManager.isHardwareDetected()) {
					return false;
				} else if (!mFingerprintManager.hasEnrolledFingerprints()) {
					return false;
				} else {
					return true;
				}
			} catch (SecurityException se) {
				return false;
			}
		}
		return false;
	}
}
