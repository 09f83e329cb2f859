package com.elteren.app.util.json;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Parser.
 *
 * Tries to recover value for given key, returns a String indicating error otherwise.
 */
public class Parser
{
    final static String TAG = "Parser";

    /**
     * Sentinels that getStr returns in place of a value; a real value equal to either text cannot
     * be told apart from an error.
     */
    final static String ERR_MISSING_VAL = "MissingValue";
    final static String ERR_EMPTY_VAL   = "EmptyValue";

    /**
     * Empty set for a null object or a missing key. If the value is not an array, the error is
     * logged and the items read so far are returned. Duplicates collapse and order is lost.
     */
    public static Set<String> getList( JSONObject jObj, String key ) {
        Set<String> list = new HashSet<>();

        if( ( jObj == null ) || ( ! jObj.has( key ) ) )
            return list;

        try {
            JSONArray actions = jObj.getJSONArray(key);
            for( int i=0; i<actions.length();i++) {
                list.add( actions.getString(i) );
            }
        } catch( Exception je ) {
            Log.i( TAG, je.getLocalizedMessage() );
        }
        return list;
    }
    /**
     * Returns the value for the key or an error String.
     */
    public static String getStr( JSONObject jObj, String key ) {
        // Ensure that we have the object and it contains the key.
        if( ( jObj == null ) || ( ! jObj.has( key ) ) )
            return ERR_MISSING_VAL;

        // Get the value for the key.
        String value;
        try {
            // Non-string values such as numbers are returned as their text form.
            value = jObj.getString( key );
        } catch( Exception je ) {
            Log.i( TAG, je.getLocalizedMessage() );
            return ERR_MISSING_VAL;
        }

        // Ensure that the value is not empty.
        if( value.isEmpty() )
            return ERR_EMPTY_VAL;

        return value;
    }

    /**
     * Parses a String into a JSONObject.
     */
    public static JSONObject getJSONObj( String data ) {
        JSONObject jObj = null;
        try {
            // Returns null when the text is not a JSON object, so callers must check for null.
            jObj = new JSONObject(data);
        } catch (JSONException jsox) {
            Log.e("JSON_PARSE", "JSON Data could not be parsed");
        }
        return jObj;
    }

    /**
     * Retrieves the JSONObject for given key.
     *
     * @return JSONObject or NULL.
     */
    public static JSONObject getJSONValue( JSONObject jObj, String key ) {
        // Verify that we have an object and it contains this key.
        if( ( jObj == null ) || ( ! jObj.has( key ) ) )
            return null;

        JSONObject value;
        try {
            // Returns null when the object or key is missing or the lookup fails.
            value = jObj.getJSONObject( key );
        } catch( JSONException jsox ) {
            jsox.printStackTrace();
            return null;
        }
        return value;
    }
}
