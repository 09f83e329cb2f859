/*
 * Checks the sign-in building blocks: the QRAuthRequest body, whose format depends on the stored
 * product version, and the Basic credential pair and header from HTTPAuth. It also checks the
 * salted SHA-512 hash from IdmAuth. Settings maps are built by hand, so each rule is tested
 * without a server.
 */
package com.elteren.app.activities.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.elteren.app.Host;
import com.elteren.app.util.crypto.HTTPAuth;
import com.elteren.app.util.crypto.IdmAuth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-in body, the Basic credentials and the hash that the sign-in job rests on. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

    /**
     * A minimal set of stored settings; reg_token is left out when null, which models a device
     * that has not yet registered.
     */
    private static HashMap<String, String> settings(String version, String regToken) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("pref_product_version", version);
        settings.put("pref_regid", "idm/x1");
        settings.put("pref_sig", "s1");
        settings.put("pref_username", "alice");
        if (regToken != null) {
            settings.put("reg_token", regToken);
        }
        return settings;
    }

    private static String body(String version, String node) throws Exception {
        return new String(new QRAuthRequest(settings(version, null), "a+b=", "s1", node, null).getMessage(),
                StandardCharsets.UTF_8);
    }

    @Test
    public void bodyIsAFormBefore110000AndJsonFrom110000() throws Exception {
        // Below 110000 the body is a URL-encoded form whose pair order isn't fixed, so the pairs
        // are compared as a set; "a+b=" encodes to a%2Bb%3D. From 110000 the body is JSON and adds
        // a transaction field.
        Set<String> form = new TreeSet<>(Arrays.asList(body("109999", "n1").split("&")));
        assertEquals(Set.of("authData=a%2Bb%3D", "sessionData=s1", "node=n1"), form);
        JSONObject json = new JSONObject(body("110000", "n1"));
        assertEquals("a+b=", json.getString("authData"));
        assertEquals("s1", json.getString("sessionData"));
        assertEquals("n1", json.getString("node"));
        assertEquals("C_AUTHCHAIN_LOGIN", json.getString("transaction"));
    }

    @Test
    public void emptyNodeIsLeftOut() throws Exception {
        // An empty node is left out of both the JSON and the form bodies.
        assertFalse(new JSONObject(body("110000", "")).has("node"));
        assertEquals(Set.of("authData=a%2Bb%3D", "sessionData=s1"), Set.of(body("100000", "").split("&")));
    }

    @Test
    public void credentialsUseTheRegTokenOnceRegistered() {
        // Before registration the user is the registration id and the password is sig:username,
        // here "s1:alice". Once a reg_token exists the user becomes idm/t9. The header is "Basic "
        // followed by the Base64 of user:password.
        Pair<String, String> before = HTTPAuth.getAuthPair(settings("110000", null));
        assertEquals("idm/x1", before.first);
        assertEquals("s1:alice", before.second);
        assertEquals("idm/t9", HTTPAuth.getAuthPair(settings("110000", "t9")).first);
        String header = HTTPAuth.getEncodedAuthStr(settings("110000", "t9"));
        assertEquals("idm/t9:s1:alice", new String(Base64.decode(header.substring("Basic ".length()), Base64.DEFAULT)));
    }

    @Test
    public void hashVerifiesWithItsSalt() throws Exception {
        Host.createProfile("work");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        String hash = IdmAuth.getAuthHash(activity, "nonce");
        // After the {SSHA512} prefix, the hash decodes to 128 bytes. The first 64 bytes must equal
        // the SHA-512 digest of "signonce" followed by the last 64 bytes, which act as the salt.
        byte[] raw = Base64.decode(hash.substring("{SSHA512}".length()), Base64.DEFAULT);
        assertEquals(128, raw.length);
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update("signonce".getBytes(StandardCharsets.UTF_8));
        digest.update(raw, 64, 64);
        assertArrayEquals(digest.digest(), Arrays.copyOf(raw, 64));
        // A new salt on each call makes two hashes of the same nonce differ.
        assertNotEquals(hash, IdmAuth.getAuthHash(activity, "nonce"));
    }
}
