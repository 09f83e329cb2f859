/*
 * Drives the Auth screen against an IamServer on a local port. Most tests register a profile
 * through Settings, open Auth and feed a scanned code back through Host. For a login code, the
 * test checks the toast and whether the server then reports the desktop session signed in. An
 * unreadable code, a missing profile and the fingerprint dialog are checked through the dialogs
 * and fragments they leave.
 */
package com.elteren.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elteren.app.Host;
import com.elteren.app.R;
import com.elteren.app.ServerTest;
import com.elteren.app.activities.auth.Auth;
import com.elteren.app.activities.settings.Settings;

import iamserver.IamServer;
import keystore.AndroidKeyStoreStandIn;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends ServerTest {

    /** A registered device's Auth screen, after scanning the code from its QR button. */
    private Auth scanAtAuth(String code) throws Exception {
        // Registration comes first: without a stored profile, Auth shows the missing-profile
        // dialog instead, as unregisteredDeviceIsSentToSettings checks.
        Host.register(server, "alice", "work");
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        auth.findViewById(R.id.qr_launch_button).performClick();
        Host.scan(auth, code);
        return auth;
    }

    @Test
    public void scannedLoginCodeSignsTheDesktopSessionIn() throws Exception {
        String code = server.loginCode();
        Auth auth = scanAtAuth(code);
        // The login request finishes in the background, so waitFor idles the looper until the
        // outcome toast appears.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(auth.getString(R.string.qr_auth_success_toast), ShadowToast.getTextOfLatestToast());
        // SESSDATA in the scanned code names the desktop session whose signed-in user the server
        // reports.
        assertEquals("alice", server.signedInUser(new JSONObject(code).getString("SESSDATA")));
    }

    @Test
    public void olderServerTakesTheFormBody() throws Exception {
        // Replaces the server from the setup with one that reports version 100100, then runs the
        // same scan test against it; stopServer stops the replacement.
        server.stop();
        server = new IamServer(0, "100100");
        scannedLoginCodeSignsTheDesktopSessionIn();
    }

    @Test
    public void loginCodeWithANonceOfItsOwnIsRefused() throws Exception {
        // The nonce the server issued is replaced, so the server reports no user for that session
        // afterwards.
        JSONObject code = new JSONObject(server.loginCode()).put("MOB_APP_NONCE", "forged");
        Auth auth = scanAtAuth(code.toString());
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(auth.getString(R.string.qr_auth_failure_toast), ShadowToast.getTextOfLatestToast());
        assertNull(server.signedInUser(code.getString("SESSDATA")));
    }

    @Test
    public void unreadableLoginCodeShowsTheInvalidCodeDialog() throws Exception {
        scanAtAuth("not a login code");
        Host.assertDialogTitle(R.string.qr_auth_alert_title);
    }

    @Test
    public void unregisteredDeviceIsSentToSettings() {
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        AlertDialog dialog = Host.assertDialogTitle(R.string.qr_auth_alert_missing_profile_title);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idles the looper so that the work the click started has run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fingerprintDialogSignsOnSuccessAndCloses() {
        // The provider added here is removed by name in finally, so it does not stay registered
        // for later tests.
        Security.addProvider(new AndroidKeyStoreStandIn());
        try {
            Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
            auth.findViewById(R.id.fingerprint_start).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) auth.getSupportFragmentManager().findFragmentByTag("FSDF");
            assertTrue(dialog.getDialog().isShowing());
            ((ShadowFingerprintManager) Shadow.extract(auth.getSystemService(FingerprintManager.class)))
                    .authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(auth.getSupportFragmentManager().findFragmentByTag("FSDF"));

            // A second dialog is opened to check that its cancel button also removes the fragment.
            auth.findViewById(R.id.fingerprint_start).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (DialogFragment) auth.getSupportFragmentManager().findFragmentByTag("FSDF");
            dialog.getDialog().findViewById(R.id.fingerprint_cancel).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(auth.getSupportFragmentManager().findFragmentByTag("FSDF"));
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }
}
