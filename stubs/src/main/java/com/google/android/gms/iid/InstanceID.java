/*
 * Stand-in for Google's instance ID (com.google.android.gms.iid), which no registry serves. It
 * stands in for the token server too: each request hands out a fresh random token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

public class InstanceID {
    private static final SecureRandom RANDOM = new SecureRandom();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }
}
