package com.elteren.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elteren.app.Host;
import com.elteren.app.activities.idm.IDM;
import com.elteren.app.activities.settings.Settings;
import com.elteren.app.util.settings.InstanceSettings;

import iamserver.IamServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private IamServer server;

    @Before
    public void start() throws Exception {
        server = new IamServer(0, "110100");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void scannedCodeRegistersTheFirstProfileAndOpensThePortal() throws Exception {
        Settings settings = Host.register(server, "alice", "work");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(IDM.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reload", false));
        HashMap<String, String> stored = InstanceSettings.getInstanceSettings(settings);
        IamServer.Device device = server.device(stored.get("pref_regid"));
        assertEquals("work", InstanceSettings.getCurrentProfile(settings));
        assertEquals(device.regToken, stored.get("reg_token"));
        assertEquals(device.sig, stored.get("pref_sig"));
        assertEquals(InstanceSettings.getGCMToken(settings), device.pushToken);
    }
}
