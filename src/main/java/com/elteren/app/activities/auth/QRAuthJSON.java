package com.elteren.app.activities.auth;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON utility class to prepare the QR Code data for the Auth function.
 */
public class QRAuthJSON {
    private static final String TAG = "AuthQRData";

    /** Keys expected to be found in the JSON of the QR code.  */
    static final String NONCE = "MOB_APP_NONCE";
    static final String SESSDATA = "SESSDATA";
    static final String NODE = "NODE";

    /**
     * getAuthData puts every key in this set into its map, present in the JSON or not.
     */
    static final Set<String> AUTH_KEYS = new HashSet<>();
    static {
        AUTH_KEYS.add(NONCE);
        AUTH_KEYS.add(SESSDATA);
        AUTH_KEYS.add(NODE);
    }

    /**
     * Sets up the JSON Object to get Auth data from.
     * @param qrJson the data from the QR code to be used for authentication.
     */
    public static JSONObject getJson(String qrJson) {
        // On a parse error this returns null instead of throwing; getAuthData treats null as no
        // data.
        JSONObject json = null;
        try {
            json = new JSONObject(qrJson);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(QRAuthJSON.TAG, e.getLocalizedMessage());
        }
        return json;
    }

    private JSONObject json;
    QRAuthJSON(JSONObject json) {
        this.json = json;
    }

    /**
     * @return a map with the keys needed for auth; missing or unreadable
     * values are empty. The map is empty if there is no JSON.
     */
    HashMap<String, String> getAuthData() {
        HashMap<String, String> data = new HashMap<>();
        // With JSON present the map always holds all three keys, so an empty map can only mean the
        // JSON was missing.
        if (json == null) return data;

        for (String key : AUTH_KEYS) {
            data.put(key, getString(key));
        }
        return data;
    }

    private String getString(String key) {
        // An absent key and a value that cannot be read both become "", so callers never get null.
        if (!this.json.has(key)) return "";
        String result;
        try {
            result = this.json.getString(key);
        } catch (JSONException e) {
            result = "";
        }
        return result;
    }
}
