/*
 * Both the connection setup and the callback of this Request subclass return null, so it opens no
 * connection and provides no response callback.
 */
package com.elteren.app.activities.auth;

import android.os.Handler;

import com.elteren.app.util.network.Request;

import java.io.IOException;
import java.net.HttpURLConnection;

public class BiometricAuthRequest extends Request {

    public BiometricAuthRequest() {
    }

    @Override
    public HttpURLConnection initializeRequest() throws IOException {
        return null;
    }

    @Override
    public Handler.Callback createCallback() {
        return null;
    }
}
