package com.elteren.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elteren.app.Host;
import com.elteren.app.R;
import com.elteren.app.ServerTest;
import com.elteren.app.activities.idm.IDM;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.activities.settings.Settings;
import com.elteren.app.util.settings.InstanceSettings;

import iamserver.IamServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Registering by QR code and by link, deleting, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ServerTest {

    /**
     * Takes the next started activity off the shadow's queue; if none was started this throws a
     * NullPointerException.
     */
    private static String nextActivity(Settings settings) {
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void scannedCodeRegistersTheFirstProfileAndOpensThePortal() throws Exception {
        Settings settings = Host.register(server, "alice", "work");
        // The first registration goes to the portal with reload set. The stored registration id,
        // token and signature must match the server's record of the device.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(IDM.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reload", false));
        HashMap<String, String> stored = InstanceSettings.getInstanceSettings(settings);
        // The stored registration id is the key under which the server recorded this device.
        IamServer.Device device = server.device(stored.get("pref_regid"));
        assertEquals("work", InstanceSettings.getCurrentProfile(settings));
        assertEquals(device.regToken, stored.get("reg_token"));
        assertEquals(device.sig, stored.get("pref_sig"));
        assertTrue(InstanceSettings.isActivated(settings));
        // The token Settings fetched reached the server.
        assertEquals(InstanceSettings.getGCMToken(settings), device.pushToken);
    }

    @Test
    public void secondProfileLeadsToTheLaunchPadWithTheHint() throws Exception {
        Host.register(server, "alice", "work");
        // With one profile already stored, the second registration leads to the launch pad and
        // carries the Settings hint, the extra that LaunchPadTest uses to show the help circle.
        Settings settings = Host.register(server, "alice", "home");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LaunchPad.class.getName(), next.getComponent().getClassName());
        assertEquals(Settings.SETTINGS_HINT, next.getStringExtra(LaunchPad.SHOW_HINT));
        assertEquals(2, InstanceSettings.getProfileCount(settings));
        assertEquals("home", InstanceSettings.getCurrentProfile(settings));
    }

    @Test
    public void unreadableCodeShowsTheInvalidCodeDialog() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.settings_qr).performClick();
        // A payload with an empty URL is rejected before anything can be saved, so the save button
        // stays hidden.
        Host.scan(settings, "{\"URL\": \"\", \"UID\": \"alice\"}");
        Host.assertDialogTitle(R.string.settings_invalid_qr_alert_title);
        assertEquals(View.GONE, settings.findViewById(R.id.settings_save).getVisibility());
    }

    @Test
    public void refusedRegistrationToastsAndReturnsToTheScannedCode() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.settings_qr).performClick();
        // A valid code whose SIG is replaced, so the server refuses the registration with HTTP
        // 403.
        Host.scan(settings, new JSONObject(server.registrationCode("alice")).put("SIG", "wrong").toString());
        settings.findViewById(R.id.settings_save).performClick();
        Host.answerDialog(R.id.dialog_profile_name, "work");
        // The refusal arrives asynchronously, so the test polls until the toast appears.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.http_request_err, 403), ShadowToast.getTextOfLatestToast());
        // After a refusal the form is back in its scanned state: save is visible, the spinner is
        // gone and no profile is stored.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_save).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_spinner).getVisibility());
        assertEquals(0, InstanceSettings.getProfileCount(settings));
    }

    @Test
    public void registrationLinkRegisters() throws Exception {
        // The query comes from the server fixture, so it names a registration the server accepts;
        // the username field is prefilled from it.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("elterenapp://register?" + server.registrationLinkQuery("bob")));
        Settings settings = Robolectric.buildActivity(Settings.class, link).setup().get();
        assertEquals("bob", ((TextView) settings.findViewById(R.id.settings_username_value)).getText().toString());
        settings.findViewById(R.id.settings_save).performClick();
        Host.answerDialog(R.id.dialog_profile_name, "link");
        // Peeking checks for a started activity without taking it off the queue, so nextActivity
        // still finds IDM afterwards.
        Host.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(IDM.class.getName(), nextActivity(settings));
        assertTrue(server.device(InstanceSettings.getRegId(settings)).registered());
    }

    @Test
    public void rejectedLinksShowTheInvalidCodeDialog() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("elterenapp://register"));
        Robolectric.buildActivity(Settings.class, link).setup();
        Host.assertDialogTitle(R.string.settings_invalid_qr_alert_title);

        // A link with no query is rejected, and so is an otherwise valid query with one extra
        // parameter.
        link.setData(Uri.parse("elterenapp://register?" + server.registrationLinkQuery("bob") + "&lang=en"));
        Robolectric.buildActivity(Settings.class, link).setup();
        Host.assertDialogTitle(R.string.settings_invalid_qr_alert_title);
    }

    @Test
    public void deleteRemovesTheCurrentProfileThenTheLast() throws Exception {
        Host.register(server, "alice", "work");
        Host.register(server, "alice", "home");
        // Delete removes the current profile first, "home" since it was registered last, and then
        // "work". Once none is left, the current profile reads as "" and the delete button is
        // removed from layout.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        View delete = settings.findViewById(R.id.settings_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        confirm();
        assertEquals("work", InstanceSettings.getCurrentProfile(settings));
        assertEquals(1, InstanceSettings.getProfileCount(settings));

        delete.performClick();
        confirm();
        assertEquals("", InstanceSettings.getCurrentProfile(settings));
        assertEquals(0, InstanceSettings.getProfileCount(settings));
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void deleteDuringRegistrationCancelsIt() throws Exception {
        // The request waits here, as one does on a slow network.
        List<Runnable> pending = new ArrayList<>();
        // AsyncTask work is collected in pending instead of being run, so the registration stays
        // in flight while delete runs.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.settings_qr).performClick();
        Host.scan(settings, server.registrationCode("alice"));
        settings.findViewById(R.id.settings_save).performClick();
        Host.answerDialog(R.id.dialog_profile_name, "work");
        // Drains the looper so the spinner for the held request is showing before delete is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_spinner).getVisibility());

        settings.findViewById(R.id.settings_delete).performClick();
        confirm();
        // The held request runs only after the delete. Its result must then leave no profile and
        // start no activity, and the spinner must be hidden.
        pending.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, InstanceSettings.getProfileCount(settings));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_spinner).getVisibility());
    }

    /**
     * Accepts the delete confirmation and fails if the latest dialog has another title. It then
     * drains the main looper so the work that follows the deletion runs.
     */
    private static void confirm() {
        Host.assertDialogTitle(R.string.settings_delete_alert_title)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
