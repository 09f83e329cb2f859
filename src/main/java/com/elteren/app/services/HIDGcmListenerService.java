/*
 * Receives GCM push messages, takes the "message" and "title" strings from the data bundle and
 * posts them as a system notification that opens the IDM activity when tapped. The notification
 * uses the default notification sound and is dismissed when tapped. Each message reuses request
 * code 0 and notification ID 0, so a newer message replaces the one still on screen instead of
 * adding another.
 */
package com.elteren.app.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.elteren.app.R;
import com.elteren.app.activities.idm.IDM;

public class HIDGcmListenerService extends GcmListenerService
{
    private static final String TAG = "HIDGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        // Bundle.getString gives null for a missing key, and a null title or body is passed on
        // unchanged to the notification.
        String message = bundle.getString("message");
        String title = bundle.getString("title");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        sendNotification(title,message);
    }
    /**
     * Create and show a simple notification containing the received GCM message.
     *
     */
     private void sendNotification(String title, String body) {
        Intent intent = new Intent(this, IDM.class);
        // If IDM is already in the task, the activities above it are closed and it comes to the
        // front instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so the tap action works a
        // single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.clear_emblem)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 makes each new message overwrite the previous notification rather than
        // stack.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
