package com.elteren.app.util.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * JSON Code parser for menu and quick actions.
 */
public class ResultReader
{
    final static String TAG = "JSONResultReader";

    final static String JSON_KEY_USERNAME       = "UID";    // Username.
    final static String JSON_KEY_SIG            = "SIG";    // Signature.
    final static String JSON_KEY_REGID          = "RID";    // Reg ID.
    final static String JSON_KEY_QUICK_ACTION   = "ACTION"; // Quick Action.
    final static String JSON_KEY_QUICK_ACTION_DATA = "DATA";
    final static String JSON_KEY_VER            = "VER";    // Version.
    final static String JSON_KEY_APP_URL        = "URL";    // App URL.
    final static String JSON_KEY_MENU_ACTIONS   = "ACTIONS";// Menu entries.
    final static String JSON_MENU_VALUE         = "url";
    final static String JSON_MENU_TITLE       = "text";

    // List of values that correspond to missing/incorrect fields.
    public static final Set<String> ERR_LIST = new HashSet<>();
    static {
        ERR_LIST.add( Parser.ERR_MISSING_VAL );
        ERR_LIST.add( Parser.ERR_EMPTY_VAL );
    }

    /**
     * Returns Map of quick actions.
     */
    public static Map<String,Set<String>> quickActions( String data, String pushAction ) {
        JSONObject jObj = Parser.getJSONObj( data );
        if( jObj == null )
            return null;

        // Process quick action.
        if( pushAction.equals( "ANDROID_TTS" ) )
            return tts( jObj );

        return new HashMap<>();
    }

    /**
     * Get a String from the JSON data for given key.
     */
    public static String getString( String data, String key ) {
        // An empty string is the only failure signal, whether the data is unparseable, the key is
        // missing or the value is empty.
        JSONObject jObj = Parser.getJSONObj( data );
        if( jObj == null )
            return "";
        String value = Parser.getStr( jObj, key );
        if( ERR_LIST.contains( value ) )
            return "";
        return value;
    }

    public static JSONObject getJSONObj( String data ) {
        return Parser.getJSONObj( data );
    }

    /**
     * Get a String from the JSON object for given key.
     */
    public static String getStringFromObject( JSONObject jObj, String key ) {
        if( jObj == null )
            return "";
        String value = Parser.getStr( jObj, key );
        if( ERR_LIST.contains( value ) )
            return "";
        return value;
    }

    /**
     * TTS specific code parser.
     */
    private static Map<String,Set<String>> tts( JSONObject jObj ) {
        // Maps the ACTION value to a one-element set holding DATA; either can be a Parser
        // sentinel, since neither is checked against ERR_LIST.
        String action = Parser.getStr( jObj, JSON_KEY_QUICK_ACTION );
        Set<String> data = new HashSet<>();
        data.add( Parser.getStr( jObj, JSON_KEY_QUICK_ACTION_DATA ) );
        Map<String,Set<String>> list = new HashMap<>();
        list.put( action, data );
        return list;
    }

    /**
     * Maps menu titles to URLs. A pair is stored as soon as both have been seen, in either order,
     * and a repeated title keeps the last URL.
     */
    public static HashMap<String,String> tabs( String data ) {
        // Split JSON objects
        ArrayList<JSONObject> items = ResultReader.splitJSONObj( data );
        HashMap<String,String> uris = new HashMap<>();

        // Add entries from JSON to the uris list.
        String title = "";
        String uri   = "";
        for(JSONObject item : items ) {
            Iterator<String> keys = item.keys();
            // An object with an odd number of keys stops the whole parse and returns only the
            // entries collected so far.
            if( (item.length() % 2) != 0 )
                return uris;

            while( keys.hasNext() ) {
                String key = keys.next();

                // Store all URLs and titles in our list.
                if( key.equals( JSON_MENU_TITLE ) ) {
                    title = Parser.getStr( item, key );
                } else if( key.equals( JSON_MENU_VALUE ) ) {
                    uri = Parser.getStr( item, key );
                }

                if( ! title.isEmpty() && ! uri.isEmpty() ) {
                    uris.put( title, uri );
                    title = "";
                    uri   = "";
                }
            }
        }
        return uris;
    }

    /**
     * Splits JSON data into individual JSON structure for easy parsing.
     */
    private static ArrayList<JSONObject> splitJSONObj( String data ) {
        ArrayList<JSONObject> jobjs = new ArrayList<>();

        // Create a pattern to match breaks
        String regex = "\\{([^}]+)\\}+";
        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(data);

        // For each match....
        while (m.find()) {
            JSONObject jObj = Parser.getJSONObj( m.group() );
            // A fragment that does not parse is skipped and the rest are still read.
            if( jObj == null ) {
                Log.e( TAG, "Menu data could not be split." );
                continue;
            }
            jobjs.add( jObj );
        }
        return jobjs;
    }

    /**
     * Null for unparseable data; otherwise the ACTIONS entries, or an empty set when that key is
     * absent.
     */
    public static Set<String> menuItems( String data ) {
        JSONObject jobj = Parser.getJSONObj( data );
        if( jobj == null )
            return null;

        return Parser.getList( jobj, JSON_KEY_MENU_ACTIONS );
    }
}
