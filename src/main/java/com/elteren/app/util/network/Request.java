/*
 * Carries the outcome of one HTTP exchange from a background thread to a Handler callback.
 * Subclasses open the connection in initializeRequest and supply the callback in createCallback.
 * setHandler must run before runCallback, which packs the stored code, body, error body and toast
 * id into a Bundle under the static keys. The receiver then judges that Bundle with success or
 * jsonSuccess.
 */
package com.elteren.app.util.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elteren.app.util.json.Parser;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class Request {

    public static String ERROR = "error", RESPONSE = "response",
            RESPONSE_CODE = "responseCode", SUCCESS = "success", TOAST = "toast";

    /**
     * 0 means no specific message, so RequestTool.getToast falls back to the generic error that
     * includes the response code.
     */
    private int toast = 0;
    /**
     * Stays 0 if no response was read, which makes success() return false.
     */
    private int responseCode = 0;
    private String errResponse = "",
                   response = "";

    private Handler handler;

    public abstract HttpURLConnection initializeRequest() throws IOException;

    public abstract Handler.Callback createCallback();

    public void setToast(int toast) {
        this.toast = toast;
    }

    public void runCallback() {
        if (handler == null) {
            throw new AssertionError();
        }

        Bundle bundle = new Bundle();
        bundle.putString(ERROR, errResponse);
        bundle.putString(RESPONSE, response);
        bundle.putInt(TOAST,toast);
        bundle.putInt(RESPONSE_CODE,responseCode);

        Message m = new Message();
        m.setData(bundle);
        handler.sendMessage(m);
    }

    /**
     * Needs an empty error body and a code from 200 to 399; for example, 302 gives true and 404
     * gives false.
     */
    public static boolean success(Bundle data) {
        return data.getString(ERROR).isEmpty() &&
                data.getInt(RESPONSE_CODE) >= 200 &&
                data.getInt(RESPONSE_CODE) < 400;
    }

    public static boolean jsonSuccess(Bundle data) {
        String succ = Parser.getStr(Parser.getJSONObj(
                data.getString(Request.RESPONSE)), "success");

        return succ.equals("true");
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setErrResponse(String err) {
        this.errResponse = err;
    }

    public void setHandler() {
        // The Handler binds to the Looper of the calling thread, so the callback runs on that
        // thread, and that thread must have a Looper.
        this.handler = new Handler(createCallback());
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
