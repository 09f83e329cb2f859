/*
 * Runs a Request off the UI thread as an AsyncTask. It opens the Request's connection, records the
 * status code and either the body or the error body, and then always posts the result through
 * runCallback. Known failures become specific toast ids. The task result is always true, so
 * callers read the outcome from the Bundle.
 */
package com.elteren.app.util.network;

import android.os.AsyncTask;
import android.util.Log;

import com.elteren.app.R;

import java.net.ConnectException;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLHandshakeException;

public class SendRequest extends AsyncTask<Request, Integer, Boolean> {

    static final String TAG = "";
    /**
     * Set after initializeRequest, so this 60 s connect timeout replaces any timeout the subclass
     * configured.
     */
    private static int TIMEOUT = 60000;

    private Request request;

    @Override
    protected Boolean doInBackground(Request... requests) {

        // Only the first Request is used.
        this.request = requests[0];
        HttpURLConnection conn = null;

        try {
            // ConnectException and SSLHandshakeException are both IOExceptions, so they must be
            // caught before the general Exception to get their own toast.
            conn = request();
        } catch (ConnectException e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
            request.setToast(R.string.request_connection_refused);
        } catch (SSLHandshakeException e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
            request.setToast(R.string.request_error_ssl);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
            request.setToast(R.string.request_unknown_err);
        } finally {
            // In finally, so the callback fires on failure too. If getResponseCode was never
            // reached, the code stays 0 and success() is false.
            request.runCallback();

            if(conn != null)
                conn.disconnect();
        }

        return true;
    }

    private HttpURLConnection request() throws Exception {
        HttpURLConnection conn = this.request.initializeRequest();
        conn.setConnectTimeout(TIMEOUT);
        // This call connects and sends the request, so the timeout has to be set before it.
        int responseCode = conn.getResponseCode();
        request.setResponseCode(responseCode);

        // For codes of 400 and above, the body comes from the error stream, because getInputStream
        // throws for them.
        if (responseCode >= 400) {
            String errResponse = RequestTool.readResponse(conn.getErrorStream());
            request.setErrResponse(errResponse);
        }
        else {
            String response = RequestTool.readResponse(conn.getInputStream());
            request.setResponse(response);
        }

        return conn;
    }
}
