package com.elteren.app.activities.settings;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elteren.app.activities.idm.URLCreator;
import com.elteren.app.util.network.Request;
import com.elteren.app.util.network.RequestResult;
import com.elteren.app.util.network.RequestTool;
import com.elteren.app.util.settings.InstanceSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To register Request to activation URL
 */
public class ActivationRequest extends Request {
    /**
     * Keys of the activation response, read by RegistrationJSON.getSig and getRegToken.
     */
    static String REG_TOKEN = "regtoken";
    static String SIG = "sig";

    private RequestResult callback;
    private  HashMap<String, String> settings;

    /**
     * Create the registration request, with the users data
     *
     * @param callback Used to update the UI when the task is finished
     * @param settings Used to create the request
     */
    ActivationRequest(RequestResult callback, HashMap<String, String> settings) {
        this.callback = callback;
        this.settings = settings;
    }

    /**
     * Generate message from user data to send to server
     *
     * @return message
     */
    private byte[] getMessage() throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject();
        // On API 23 and above the message is {"FingerPrintKey":""}; on older devices it is {}.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            json.put("FingerPrintKey", "");
        }
        String toSend = json.toString();
        return toSend.getBytes("UTF-8");
    }

    private HttpURLConnection createRequest(String urlString) throws IOException {
        URL url = new URL(urlString);
        return RequestTool.GETRequestInit(settings,url);
    }

    /**
     * Create the request part of registration
     *
     * @return the created request
     * @throws IOException if unable to open connection
     */
    @Override
    public HttpURLConnection initializeRequest() throws IOException {
        // formatSetting runs before URLCreator reads the settings, so the activation URL is built
        // from the formatted values; keep this order.
        InstanceSettings.formatSetting(settings);
        return createRequest(new URLCreator(settings).activationURL());
    }

    /**
     * Create the callback that passes the request result to the caller
     *
     * @return the new callback
     */
    @Override
    public Handler.Callback createCallback() {
        return new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // The result bundle goes straight to the caller. Returning true marks the message
                // handled, so the Handler's own handleMessage is not called.
                Bundle bundle = msg.getData();
                callback.handleResults(bundle);
                return true;
            }
        };
    }
}
