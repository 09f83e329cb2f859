package com.elteren.app.activities.settings;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the QR code data to retrieve tokens, keeps track of if signature, regtoken exists
 */
public class RegistrationJSON {
    static final String ERR_MISSING = "MissingValue";
    static final String ERR_EMPTY = "EmptyValue";
    /**
     * Sentinel values stored in place of a setting when a QR field is absent or empty. Callers can
     * test stored values against this set.
     */
    public static final Set<String> ERR_LIST = new HashSet<>();

    static {
        ERR_LIST.add(ERR_EMPTY);
        ERR_LIST.add(ERR_MISSING);
    }

    static final HashMap<String, String> KEY_MAP;//The keys within the registration data, mapped to settings keys
    static {
        KEY_MAP = new HashMap<>();
        KEY_MAP.put("URL", "pref_app_url");
        KEY_MAP.put("UID", "pref_username");
        KEY_MAP.put("RID", "pref_regid");
        KEY_MAP.put("SIG", "pref_sig");
        KEY_MAP.put("VER", "pref_product_version");
    }
    static final String APP_URL = "URL";
    static final String USERNAME = "UID";
    static final String REGID = "RID";
    static final String VER = "VER";
    static final String SIG = "SIG";

    private static final String TAG = "RegQRData";

    /**
     * Generates JSON object according to data string
     *
     * @param data Scanned QR data
     * @return JSONobject or null, if the data was in the wrong format
     */
    public static JSONObject getJson(String data) {
        // Malformed input returns null instead of throwing. The constructor and
        // getRegistrationData both accept null.
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
            json = null;
        }
        return json;
    }
    private JSONObject json;

    /**
     * Create class using the JSON data from the QR code
     *
     * @param json QR json
     */
    RegistrationJSON(JSONObject json) {
        this.json = json;
    }

    /**
     * Read data from JSON in a format that matches the settings keys
     *
     * @return The filled in settings
     */
    HashMap<String, String> getRegistrationData() {
        HashMap<String, String> settings = new HashMap<>();
        if(json == null){
            return settings;
        }

        // Every mapped key is always written, so a non-null json always gives five entries.
        // Example: {"UID":""} gives pref_username=EmptyValue and MissingValue for the other four.
        for(Map.Entry<String, String> s : KEY_MAP.entrySet()) {
            settings.put(s.getValue(), getString(s.getKey()));
        }

        return settings;
    }

    /**
     * Reads signature from JSON data
     *
     * @return Signature value
     */
    String getSig() {
        return getValue(ActivationRequest.SIG);
    }

    /**
     * Reads the registration token from JSON data
     *
     * @return regtoken value
     */
    String getRegToken() {
        return getValue(ActivationRequest.REG_TOKEN);
    }

    /**
     * Reads value from key in JSON data
     *
     * @param key Value key
     * @return String value, if key is empty or exception occurs return empty string
     */
    private String getValue(String key) {
        // Unlike getString, both a missing key and a failed read give "" here, so callers cannot
        // tell them apart.
        if (json != null && json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Check to make sure the value isn't missing or empty
     *
     * @param key JSON key value
     * @return String, empty or missing status, or value
     */
    private String getString(String key){
        if(json != null && json.has(key)){
            try{
                if(json.getString(key).isEmpty()){
                    return ERR_EMPTY;
                }
                return json.getString(key);
            }catch(JSONException e){
                return ERR_MISSING;
            }
        }
        return ERR_MISSING;
    }
}
