package com.elteren.app.activities;

import static org.junit.Assert.assertEquals;

import com.elteren.app.Host;
import com.elteren.app.R;
import com.elteren.app.activities.auth.Auth;

import iamserver.IamServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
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
    public void scannedLoginCodeSignsTheDesktopSessionIn() throws Exception {
        Host.register(server, "alice", "work");
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        auth.findViewById(R.id.qr_launch_button).performClick();
        String code = server.loginCode();
        Host.scan(auth, code);
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(auth.getString(R.string.qr_auth_success_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("alice", server.signedInUser(new JSONObject(code).getString("SESSDATA")));
    }
}
