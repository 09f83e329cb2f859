/*
 * Asks the server for its product version and, when the reply is newer than the stored one, saves
 * it and reloads the WebView at its start URL. initializeRequest builds a GET request from the app
 * URL in the shared settings map. The callback from createCallback runs when the response arrives.
 * It pulls the version out of the JSON, and updateSettings decides whether reloadView must run.
 * The settings map is shared: writing the new version into it lets URLCreator build the reload URL
 * from the updated value.
 */
package com.elteren.app.util.status;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.elteren.app.activities.idm.URLCreator;
import com.elteren.app.util.json.ResultReader;
import com.elteren.app.util.network.Request;
import com.elteren.app.util.network.RequestTool;
import com.elteren.app.util.settings.InstanceSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class Version extends Request {

    HashMap<String, String> settings;
    FragmentActivity activity;
    WebView view;

    static String TAG = "VERSION";

    public Version(HashMap<String, String> _settings, WebView _view, FragmentActivity _activity) {
        settings = _settings;
        view = _view;
        activity = _activity;
    }

    @Override
    public HttpURLConnection initializeRequest() throws IOException {
        // The path segments and query go after whatever path pref_app_url already has, so a base
        // ending in /app gives /app/cgi/mobile.exe?action=version.
        Uri.Builder builder = Uri.parse(settings.get("pref_app_url")).buildUpon()
                .appendPath("cgi")
                .appendPath("mobile.exe")
                .appendQueryParameter("action", "version");
        return RequestTool.GETRequestInit(settings, new URL(builder.build().toString()));
    }

    @Override
    public Handler.Callback createCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle bundle = message.getData();

                if(success(bundle)) {
                    String result = parseResult(bundle.getString(Request.RESPONSE));

                    // An empty result covers unparsable JSON, a success flag of "false" and an
                    // empty version, and in all of these the page is left alone.
                    if(!result.isEmpty()) {
                        //Reload the base url if we get a new version
                        if(updateSettings(result))
                            reloadView();
                    }

                }
                // Returning true marks the message as handled whether or not the version changed.
                return true;
            }
        };
    }

    private void reloadView() {
        view.stopLoading();
        view.loadUrl(new URLCreator(settings).initialURL());
    }

    private boolean updateSettings(String version) {
        //Update the version if the received one is newer
        String current_version = settings.get("pref_product_version");

        try {
            // Both strings are compared as integers: stored "12" against received "13" goes to the
            // else branch and stores the new value, while received "12" returns false and no
            // reload follows.
            if (Integer.parseInt(current_version) >= Integer.parseInt(version)) {
                return false;
            } else {
                InstanceSettings.setVersion(activity, version);
                // Both the persistent store and the in-memory map are written, so the reload URL
                // built right after from this map uses the new version.
                settings.put("pref_product_version", version);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return true;
    }

    private String parseResult(String data) {
        JSONObject obj = ResultReader.getJSONObj(data);

        if(obj == null)
            return "";

        // A missing or unparsable version is reported as an empty string, and the callback skips
        // it.
        if(ResultReader.getStringFromObject(obj, SUCCESS).equals("false"))
            return "";

        return ResultReader.getStringFromObject(obj, RESPONSE);
    }
}
