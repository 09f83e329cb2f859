/*
 * Checks Request's rule for when a reply counts as a success, and what the Version request's
 * callback does with a version reply. Replies are Bundles under Request's ERROR, RESPONSE_CODE and
 * RESPONSE keys, the shape the callback receives inside a Message. Each version test sets up a
 * profile at 110000 and passes one reply to the callback. It then reads what the WebView last
 * loaded and what version is stored.
 */
package com.elteren.app.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.elteren.app.Host;
import com.elteren.app.util.settings.InstanceSettings;
import com.elteren.app.util.status.Version;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** When a reply counts as a success, and what the version reply does. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * Builds a reply in the shape Request reads, from an error text, an HTTP code and a body.
     */
    private static Bundle reply(String error, int code, String response) {
        Bundle bundle = new Bundle();
        bundle.putString(Request.ERROR, error);
        bundle.putInt(Request.RESPONSE_CODE, code);
        bundle.putString(Request.RESPONSE, response);
        return bundle;
    }

    @Test
    public void successIsACodeFrom200To399WithoutErrorBody() {
        // At the bounds, 199 and 400 fail while 200 and 399 pass.
        assertFalse(Request.success(reply("", 199, "")));
        assertTrue(Request.success(reply("", 200, "")));
        assertTrue(Request.success(reply("", 399, "")));
        assertFalse(Request.success(reply("", 400, "")));
        // A non-empty error text fails the reply even with code 200.
        assertFalse(Request.success(reply("denied", 200, "")));
        // jsonSuccess also requires the body's success field to be true.
        assertTrue(Request.jsonSuccess(reply("", 200, "{\"success\": true}")));
        assertFalse(Request.jsonSuccess(reply("", 200, "{\"success\": false}")));
    }

    /** Hands the version reply to the Version request's callback; returns the reloaded URL. */
    private static String versionReply(String response) {
        // The stored version starts at 110000, and each reply's version is compared against it.
        Host.createProfile("work", "110000", Host.NO_SERVER);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        WebView view = new WebView(activity);
        HashMap<String, String> settings = InstanceSettings.getInstanceSettings(activity);
        Message message = new Message();
        message.setData(reply("", 200, response));
        new Version(settings, view, activity).createCallback().handleMessage(message);
        // Returns null when the callback loaded no page.
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void newerVersionIsStoredAndReloads() {
        // 110100 is above the stored 110000, so the page reloads with LANG and userid, and the new
        // version is stored.
        String reloaded = versionReply("{\"success\": \"true\", \"response\": \"110100\"}");
        assertEquals(Host.NO_SERVER + "/index-mobileapp.html?LANG=en_US&userid=alice", reloaded);
        assertEquals(110100, InstanceSettings.getVersion(Robolectric.buildActivity(FragmentActivity.class).get()));
    }

    @Test
    public void equalOrRefusedVersionChangesNothing() {
        // An equal version loads nothing, and success "false" is ignored even with the higher
        // 120000.
        assertNull(versionReply("{\"success\": \"true\", \"response\": \"110000\"}"));
        assertNull(versionReply("{\"success\": \"false\", \"response\": \"120000\"}"));
    }

    @Test
    public void unparseableVersionReloadsButIsNotStored() {
        // "12.0" is not an integer version: the page still reloads, but the stored version stays
        // at 110000.
        assertEquals(Host.NO_SERVER + "/index-mobileapp.html?LANG=en_US&userid=alice",
                versionReply("{\"success\": \"true\", \"response\": \"12.0\"}"));
        assertEquals(110000, InstanceSettings.getVersion(Robolectric.buildActivity(FragmentActivity.class).get()));
    }
}
