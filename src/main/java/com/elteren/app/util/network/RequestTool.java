/*
 * Static helpers that open and configure HttpURLConnection objects for GET and POST, write request
 * bodies, read response bodies, and turn toast resource ids into messages. Both init methods
 * install a process-wide Authenticator and set the Content-Type and Authorization headers from the
 * same settings map. SendRequest then reads the body through readResponse.
 */
package com.elteren.app.util.network;

import android.os.Build;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.elteren.app.R;
import com.elteren.app.activities.idm.IAMVersion;
import com.elteren.app.util.crypto.HTTPAuth;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;

public class RequestTool {

    /**
     * Connect timeout in milliseconds (30 s). Only GETRequestInit applies it, and SendRequest
     * overrides it later.
     */
    private static int TIMEOUT = 30000;

    /**
     * Replaces the default Authenticator for every URL connection in the process. Credentials come
     * from the captured settings map each time a server issues an auth challenge, so later changes
     * to that map are seen on the next challenge.
     */
    public static void setVMWideAuth(final HashMap<String, String> settings) {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                Pair<String, String> authPair = HTTPAuth.getAuthPair(settings);
                return new PasswordAuthentication(
                        authPair.first, authPair.second.toCharArray());
            }
        });
    }

    /**
     * The Content-Type depends on the product version setting: JSON when compatible110000 accepts
     * it, form-urlencoded otherwise. The Authorization header is also sent up front, alongside the
     * Authenticator.
     */
    public static void setHeader(HttpURLConnection conn, HashMap<String, String> settings) throws IllegalStateException {
        if (IAMVersion.compatible110000(settings.get("pref_product_version")))
            conn.addRequestProperty("Content-Type", "application/json");
        else
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        conn.addRequestProperty("Authorization",
                HTTPAuth.getEncodedAuthStr(settings));
    }

    /**
     * readLine strips line terminators, so a body of "a\nb" comes back as "ab". The stream is
     * closed before returning.
     */
    public static String readResponse(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();

        String s;
        while ((s = br.readLine()) != null)
            sb.append(s);

        in.close();
        return sb.toString();
    }

    public static void showToast(final FragmentActivity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A toast of 0 formats R.string.http_request_err with the code, for example 500. Any other
     * value is used as a string resource id.
     */
    public static String getToast(int toast, FragmentActivity act,
                                  int responseCode) {

        String msg;

        if(toast == 0) {
            msg = act.getString(
                    R.string.http_request_err, responseCode);
        }
        else {
            msg = act.getString(toast);
        }

        return msg;
    }

    /**
     * Closing the buffered stream flushes it. With fixed-length streaming, body.length must equal
     * the length given to POSTRequestInit.
     */
    public static void writeBody(HttpURLConnection conn, byte[] body) throws IOException {
        OutputStream out = new BufferedOutputStream(conn.getOutputStream());

        out.write(body);
        out.close();
    }

    public static HttpURLConnection GETRequestInit(HashMap<String, String> settings, URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT);
        RequestTool.setVMWideAuth(settings);
        // The User-Agent carries the device model.
        conn.addRequestProperty("User-Agent", "DI=" + Build.MODEL);
        RequestTool.setHeader(conn, settings);

        return conn;
    }

    /**
     * length must be the exact byte count later passed to writeBody. Headers and streaming mode
     * must be set before the connection is made. No connect timeout is set here; SendRequest sets
     * one afterwards.
     */
    public static HttpURLConnection POSTRequestInit(HashMap<String, String> settings, URL url, int length) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        RequestTool.setVMWideAuth(settings);
        RequestTool.setHeader(conn, settings);
        conn.addRequestProperty("User-Agent", "DI=" + Build.MODEL);
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(length);

        return conn;
    }
}
