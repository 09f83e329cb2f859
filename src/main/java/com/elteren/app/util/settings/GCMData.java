/*
 * Fetches a GCM registration token off the main thread and saves it to the instance preferences.
 * setGCMToken creates a GetGCMToken, whose constructor starts a thread that runs getToken. The
 * blocking InstanceID request happens on that thread. On success the token is stored under the
 * unprefixed GCM key, so every profile shares it. On IOException only a log entry is written and
 * any token already stored is kept.
 */
package com.elteren.app.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GCMData {

    Context context;
    private final static String TAG = "GCM_TAG_SET";


    //Sender id used to request the GCM token
    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
    private static final String INSTANCE_ID_SCOPE = "GCM";

    GCMData(Context context) {
        this.context = context;
    }

    /**
     * Starts its own thread when constructed, so creating one is enough to launch the request.
     */
    class GetGCMToken implements Runnable{
        Thread runner;

        GetGCMToken(){
            runner = new Thread(this);
            runner.start();
        }

        @Override
        public void run() {
            getToken();
        }
    }

    void setGCMToken(){
        getTokenSeparateThread();
    }

    private void getTokenSeparateThread(){
        new GetGCMToken();
    }

    private void getToken(){
        InstanceID instanceID = InstanceID.getInstance(context);
        String token;
        try {
            token = instanceID.getToken(PROJECT_ID, INSTANCE_ID_SCOPE, null);
            setTokenPref(token);
        } catch (IOException e) {
            Log.e(TAG, "Failure getting the GCM Token");
        }
    }

    private void setTokenPref(String token){
        SharedPreferences sharedPref = InstanceSettings.getInstanceSharedPrefs(context);
        SharedPreferences.Editor prefs = sharedPref.edit();
        prefs.putString(SettingsTag.GCM, token);
        prefs.apply();
    }
}
