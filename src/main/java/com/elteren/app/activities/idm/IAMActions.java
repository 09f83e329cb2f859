/*
 * Wraps navigation on one WebView. Refresh, home and back pass the version number parsed once in
 * the constructor to InstanceJS. Logout runs the InstanceJS logout script with a callback that
 * reloads the instance URL, either at once or after a delay depending on the version.
 */
package com.elteren.app.activities.idm;

import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elteren.app.activities.idm.jsfunctions.InstanceJS;

import java.util.HashMap;

/**
 * This class handles the WebView Navigation.
 *
 */

public class IAMActions {
    /**
     * Keeps BASE_VERSION (90000) when the constructor's parse fails, e.g. for a null or
     * non-numeric setting, because the exception is only logged.
     */
    int version = IAMVersion.BASE_VERSION;
    WebView webView;
    public static String TAG = "NAVIGATION";

    IAMActions(WebView webView, String version) {
        try{
            this.version = Integer.parseInt(version);
        } catch (Exception e) {
            Log.e(TAG, "Version is expected to be a integer.");
            Log.e(TAG, e.getLocalizedMessage());
        }

        this.webView = webView;
    }

    /**
     * Logs out through the page script and then reloads the instance URL.
     * Versions before 12.0 wait a second before reloading.
     *
     * @param instSettings The settings pulled up for the IDM
     */
    void logout(HashMap<String, String> instSettings) {
        ValueCallback callback = null;

        // Parses the setting itself instead of using the version field, so here a non-numeric
        // value makes parseInt throw.
        if(IAMVersion.compatible120000(instSettings.get("pref_product_version"))){

            callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // Runs once the logout script's result comes back and reloads the URL that
                    // URLCreator builds from the same settings.
                    webView.loadUrl(new URLCreator(instSettings).getURL(true));
                }
            };
        }else{

            callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // Below 120000, e.g. for 110100, the reload waits 1000 ms after the callback
                    // instead of running at once.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                                webView.loadUrl(new URLCreator(instSettings).getURL(true));
                        }
                    }, 1000);
                }
            };
        }

        InstanceJS.logout(instSettings.get("pref_product_version"), webView, callback);
    }


    public void refresh() {
        InstanceJS.refresh(version, webView);
    }

    public void home() {
        InstanceJS.home(version, webView);
    }

    boolean back(){
        // IDM.backOnPopup closes the popup when this returns true.
        return InstanceJS.back(version, webView);
    }



}
