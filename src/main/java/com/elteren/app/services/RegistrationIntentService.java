package com.elteren.app.services;

import android.app.IntentService;
import android.content.Intent;

import com.elteren.app.util.settings.InstanceSettings;

/**
 * Started on a token refresh, fetches the push token again and stores it.
 */
public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceSettings.setGCMToken(this);
    }
}
