/*
 * Builds and posts the QR login request and reports its outcome as toasts. initializeRequest first
 * assembles the body from the auth data, the session data and the node when it is non-empty.
 * Depending on the IAM product version in the settings, that body is either JSON with a fixed
 * transaction field or a URL-encoded form. It then opens a POST to the URL that URLCreator derives
 * and writes the body. The callback from createCallback reads the reply bundle and picks one
 * toast: transport error, server-side failure or success.
 */
package com.elteren.app.activities.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import com.elteren.app.R;
import com.elteren.app.activities.idm.IAMVersion;
import com.elteren.app.activities.idm.URLCreator;
import com.elteren.app.util.network.Request;
import com.elteren.app.util.network.RequestTool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sending an authentication request is little more than sending whatever data
 * came from the QR Code, so this class is kept as simple as possible to do that
 * job.
 */
public class QRAuthRequest extends Request {
    final static String TAG = "SEND_AUTH";
    /* Message parameter names; node is optional. */
    static String AUTH_DATA = "authData";
    static String SESS_DATA = "sessionData";
    static String NODE = "node";
    /**
     * Instance settings from the caller, read for the URL, the connection setup and the
     * pref_product_version key.
     */
    HashMap<String, String> settings;
    String authKey;
    String sessId;
    String node;
    /**
     * Kept so the callback can build toast strings and show them.
     */
    FragmentActivity activity;

    public QRAuthRequest(HashMap<String, String> settings, String authData,
            String sessionData, String node, FragmentActivity activity) {
        this.settings = settings;
        this.authKey = authData;
        this.sessId = sessionData;
        this.node = node;
        this.activity = activity;
    }

    @Override
    public Handler.Callback createCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle data = message.getData();
                // A failed request is reported with a toast that RequestTool chooses from the
                // bundle's toast id and HTTP response code, and false is returned.
                if (!Request.success(data)) {
                    String toastMessage = RequestTool.getToast(
                            data.getInt(Request.TOAST),
                            QRAuthRequest.this.activity,
                            data.getInt(Request.RESPONSE_CODE)
                    );
                    RequestTool.showToast(QRAuthRequest.this.activity,
                            toastMessage);
                    return false;
                }

                // The request itself went through, so true is returned either way; only the JSON
                // status picks the failure or success text.
                if (!Request.jsonSuccess(data)) {
                    RequestTool.showToast(QRAuthRequest.this.activity,
                            QRAuthRequest.this.activity.getString(
                                    R.string.qr_auth_failure_toast));
                } else {
                    RequestTool.showToast(QRAuthRequest.this.activity,
                            QRAuthRequest.this.activity.getString(
                                    R.string.qr_auth_success_toast));
                }
                return true;
            }
        };
    }

    @Override
    public HttpURLConnection initializeRequest() throws IOException {
        try {
            // The body is built first because its byte length is passed to POSTRequestInit before
            // it is written.
            byte[] message = getMessage();

            URLCreator creator = new URLCreator(this.settings);
            URL url = new URL(creator.ajaxAuthURL());

            HttpURLConnection connection =
                    RequestTool.POSTRequestInit(this.settings,url,message.length);
            RequestTool.writeBody(connection, message);
            return connection;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    Map<String,String> getMessageParams() {
        Map<String, String> params = new HashMap<>();
        params.put(AUTH_DATA, this.authKey);
        params.put(SESS_DATA, this.sessId);
        // Auth data and session data are always put, even when empty; the node is put only when
        // non-empty.
        if (!this.node.isEmpty()) {
            params.put(NODE, this.node);
        }
        return params;
    }

    private static String jsonMessage(Map<String, String> params)
            throws UnsupportedEncodingException, JSONException {
        JSONObject jsonMsg = new JSONObject();
        for (Map.Entry<String,String> entry : params.entrySet()) {
            jsonMsg.put(entry.getKey(), entry.getValue());
        }
        // Added after the params, so a param with the same name would be overwritten. Empty values
        // stay in the JSON, unlike in the form body.
        jsonMsg.put("transaction", "C_AUTHCHAIN_LOGIN");
        return jsonMsg.toString();
    }

    private static String formMessage(Map<String, String> params)
            throws UnsupportedEncodingException {
        String message = "";
        for (Map.Entry<String,String> entry : params.entrySet()) {
            // Empty values are dropped entirely. Only values are encoded, not keys: authData "a b"
            // and sessionData "x" give authData=a+b&sessionData=x, joined in HashMap order.
            if (entry.getValue().isEmpty()) continue;
            if (!message.isEmpty()) {
                message += "&";
            }
            message += entry.getKey() + "=" +
                    URLEncoder.encode(entry.getValue(), "UTF-8");
        }
        return message;
    }

    /** JSON body for newer IAM versions, form-encoded body otherwise. */
    byte[] getMessage() throws UnsupportedEncodingException, JSONException {
        // IAMVersion.compatible110000 on the stored product version makes the choice; both bodies
        // are returned as UTF-8 bytes.
        if (IAMVersion.compatible110000(this.settings.get(
                "pref_product_version")))
            return jsonMessage(this.getMessageParams()).getBytes("UTF-8");
        else
            return formMessage(this.getMessageParams()).getBytes("UTF-8");
    }
}
