/*
 * When the instance ID token is refreshed, this service starts RegistrationIntentService and hands
 * the refresh work to it.
 */
package com.elteren.app.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class HIDInstanceIDListenerService extends InstanceIDListenerService
{
    private static final String TAG = "HIDInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
