/*
 * Starts the two push services as the push platform would, through Robolectric service
 * controllers, and checks what they leave behind. A message should post a notification that opens
 * the IDM activity when tapped. A token refresh should go through RegistrationIntentService and
 * end with a different token stored. The token checks poll with Host.waitFor rather than reading
 * the value once.
 */
package com.elteren.app.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elteren.app.Host;
import com.elteren.app.activities.idm.IDM;
import com.elteren.app.util.settings.InstanceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages and token refreshes, started as the push service starts them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void messageShowsANotificationThatOpensThePortal() {
        // The Intent's extras act as the message data: "from" is the sender, while title and
        // message fill the notification.
        Intent message = new Intent().putExtra("from", "sender").putExtra("title", "Approval")
                .putExtra("message", "A request waits for you");
        Robolectric.buildService(HIDGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The listener is expected to post under notification id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Approval", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A request waits for you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(IDM.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshFetchesTheTokenAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // A first token is stored so the final wait has a value to differ from; that wait ends
        // only if the second fetch gives a new token.
        InstanceSettings.setGCMToken(app);
        Host.waitFor(() -> !InstanceSettings.getGCMToken(app).isEmpty());
        String first = InstanceSettings.getGCMToken(app);

        HIDInstanceIDListenerService listener = Robolectric.buildService(HIDInstanceIDListenerService.class,
                new Intent()).create().startCommand(0, 1).get();
        // The listener does not fetch a token itself but starts RegistrationIntentService.
        // Robolectric only records started services, so the test starts that service by hand next.
        Intent started = shadowOf(listener).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        Host.waitFor(() -> !InstanceSettings.getGCMToken(app).equals(first));
    }
}
