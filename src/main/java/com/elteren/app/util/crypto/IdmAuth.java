/*
 * Produces a salted SHA-512 string for IDM authentication. It hashes the stored signature bytes,
 * the clear text and 64 random salt bytes, appends the salt to the 64-byte digest, Base64-encodes
 * the result and prefixes "{SSHA512}". A fresh salt is drawn on every call, so the same input
 * gives a different result each time. If SHA-512 is unavailable, the method returns an empty
 * string.
 */
package com.elteren.app.util.crypto;

import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.elteren.app.util.settings.InstanceSettings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class IdmAuth
{
    /**
     * Generates SSHA512 hash for authentication with IDM.
     */
    static String TAG = "IDMAUTH";
    public static String getAuthHash( FragmentActivity activity, String clearText ) {
        // Get signature from Settings.
        String sig = InstanceSettings.getSig( activity );

        byte[] sigBytes  = sig.getBytes();
        byte[] plainText = clearText.getBytes();

        // Generate 512-bit salt
        byte[] salt = new byte[64]; // 2^9 bits
        // SecureRandom supplies the salt so that it cannot be predicted from earlier calls.
        Random r = new SecureRandom();
        r.nextBytes( salt );

        // Concatenate signature, clear text and salt.
        byte[] b = new byte[ sigBytes.length + plainText.length + salt.length ];

        System.arraycopy( sigBytes, 0, b, 0, sigBytes.length );
        System.arraycopy( plainText, 0, b, sigBytes.length,  plainText.length );
        // The salt fills the last 64 bytes; for example, with a 10-byte signature and 5-byte text
        // it starts at offset 15, and the buffer is 79 bytes long.
        System.arraycopy( salt, 0, b, sigBytes.length+plainText.length, 64 );

        // Get hash.
        byte[] hashedBytes;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-512");
        }  catch (NoSuchAlgorithmException nsa) {
            Log.e(TAG, "Digest could not be found." );
            return "";
        }

        digest.update( b, 0, b.length );
        hashedBytes = digest.digest();

        // Add salt
        b = new byte[ hashedBytes.length + salt.length ];

        // The 64-byte digest comes first and the salt follows it, so a verifier can split at byte
        // 64 to recover the salt.
        System.arraycopy( hashedBytes, 0, b, 0, hashedBytes.length );
        System.arraycopy( salt, 0, b, hashedBytes.length, salt.length );

        // The 128 bytes encode to 172 Base64 characters, so the whole result is 181 characters
        // including the nine-character prefix.
        clearText = Base64.encodeToString( b, Base64.NO_WRAP );

        return "{SSHA512}" + clearText;
    }
}
