/*
 * Checks under Robolectric how a registration code's JSON becomes a settings map and when that map
 * counts as complete. It also checks how a registration reply yields its token and signature, and
 * how profiles are created, counted, switched and deleted. The last test covers how the app URL is
 * built from a host and a registration id.
 */
package com.elteren.app.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elteren.app.Host;
import com.elteren.app.util.settings.InstanceSettings;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registration code's rules and the profile store that registration rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * Parses the code's text and returns the map keyed by preference names, such as pref_username,
     * rather than by the code's own keys; text that is not JSON gives an empty map.
     */
    private static HashMap<String, String> read(String code) {
        return new RegistrationJSON(RegistrationJSON.getJson(code)).getRegistrationData();
    }

    @Test
    public void codeNeedsEveryValueButTheVersion() {
        // The code's short keys become preference keys: UID is stored as pref_username and VER as
        // pref_product_version.
        HashMap<String, String> full = read("{\"URL\":\"u\",\"UID\":\"alice\",\"RID\":\"idm/1\",\"SIG\":\"s\",\"VER\":\"100100\"}");
        assertEquals("alice", full.get("pref_username"));
        assertEquals("100100", full.get("pref_product_version"));
        assertTrue(InstanceSettings.validateQR(full));
        // Without VER the code still validates, so the version is the one optional value.
        assertTrue(InstanceSettings.validateQR(read("{\"URL\":\"u\",\"UID\":\"alice\",\"RID\":\"idm/1\",\"SIG\":\"s\"}")));
        // A missing SIG fails, and an empty UID fails just as a missing one would.
        assertFalse(InstanceSettings.validateQR(read("{\"URL\":\"u\",\"UID\":\"alice\",\"RID\":\"idm/1\"}")));
        assertFalse(InstanceSettings.validateQR(read("{\"URL\":\"u\",\"UID\":\"\",\"RID\":\"idm/1\",\"SIG\":\"s\"}")));
        assertTrue(read("not a code").isEmpty());
        // A map holding only an unrelated key fails, so validation looks for the required keys
        // rather than accepting any non-empty map.
        HashMap<String, String> unknown = new HashMap<>();
        unknown.put("pref_other", "x");
        assertFalse(InstanceSettings.validateQR(unknown));
    }

    @Test
    public void replyGivesTheTokenAndSig() {
        RegistrationJSON reply = new RegistrationJSON(RegistrationJSON.getJson("{\"regtoken\":\"t9\",\"sig\":\"s9\"}"));
        assertEquals("t9", reply.getRegToken());
        assertEquals("s9", reply.getSig());
        // A reply without a sig field gives an empty string, not null.
        assertEquals("", new RegistrationJSON(RegistrationJSON.getJson("{}")).getSig());
    }

    @Test
    public void profilesAreCreatedCountedAndDeletedToTheNext() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any profile exists the version reads 90000, the same value formatSetting puts in
        // for a missing version.
        assertEquals(90000, InstanceSettings.getVersion(context));
        Host.createProfile("work");
        // The profile created last becomes the current one, so "home" is current after this line.
        Host.createProfile("home");
        assertEquals(2, InstanceSettings.getProfileCount(context));
        assertEquals("home", InstanceSettings.getCurrentProfile(context));
        assertTrue(InstanceSettings.checkDuplicate(context, "work"));
        assertFalse(InstanceSettings.checkDuplicate(context, "other"));
        // With false, the current profile "home" is left out and only "work" is listed.
        assertEquals(List.of("work"), InstanceSettings.getProfiles(context, false));
        // Creating the profiles has moved the stored version from 90000 to 110100.
        assertEquals(110100, InstanceSettings.getVersion(context));

        // Deleting the current profile switches to the one that remains, and the app stays
        // activated while any profile is left.
        InstanceSettings.deleteCurrentProfile(context);
        assertEquals("work", InstanceSettings.getCurrentProfile(context));
        assertTrue(InstanceSettings.isActivated(context));
        // Deleting the last profile returns an empty name, leaves no current profile and
        // deactivates the app.
        assertEquals("", InstanceSettings.deleteProfile(context, "work"));
        assertEquals("", InstanceSettings.getCurrentProfile(context));
        assertEquals(0, InstanceSettings.getProfileCount(context));
        assertFalse(InstanceSettings.isActivated(context));
    }

    @Test
    public void appUrlGetsSchemeSlashAndTheRegIdFolder() {
        assertEquals("https://iam.example/idm", InstanceSettings.formatAppUrl("iam.example", "idm/x1"));
        assertEquals("http://127.0.0.1:8080/a/b", InstanceSettings.formatAppUrl("http://127.0.0.1:8080/", "a/b/c"));
        HashMap<String, String> settings = new HashMap<>();
        settings.put("pref_app_url", "http://h/");
        settings.put("pref_regid", "idm/x1");
        settings.put("pref_product_version", "MissingValue");
        // The map is rewritten in place: the app URL is joined with the RID's folder, and the
        // placeholder version becomes 90000.
        InstanceSettings.formatSetting(settings);
        assertEquals("http://h/idm", settings.get("pref_app_url"));
        assertEquals("90000", settings.get("pref_product_version"));
    }
}
