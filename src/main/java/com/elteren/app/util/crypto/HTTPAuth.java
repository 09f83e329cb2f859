/*
 * Builds HTTP Basic credentials from a settings map and stores them so a WebView can answer auth
 * challenges. The username is the reg-id with its last path segment swapped for reg_token, and the
 * password is sig:username. getEncodedAuthStr returns a complete Authorization header value.
 * setHTTPAuth stores the pair for the URL's host under REALM: in WebViewDatabase on API 26 and
 * later, on the WebView itself below that.
 */
package com.elteren.app.util.crypto;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class HTTPAuth
{
    /**
     * Stored credentials are keyed by host and this realm, so this value must match the realm the
     * server sends.
     */
    private static String REALM = "Hitachi-ID Cloud Proxy";
    private static final String TAG = "HttpAuth";
    /**
     * The map reference is kept as given and read on every setHTTPAuth call, so later changes to
     * the map take effect.
     */
    HashMap<String, String> settings;

    public HTTPAuth(HashMap<String, String> settings) {
        this.settings = settings;

    }

    // The username component of the HTTP Basic Authentication construct:
    // the reg-id, with its last path segment replaced by the reg token if available.
    private static String getToken( HashMap<String, String> settings ) {
        String token = settings.get( "pref_regid" );
        String reg_token = settings.get( "reg_token" );
        // With pref_regid "a/b/old" and reg_token "new", the token becomes "a/b/new"; with no "/",
        // lastIndexOf gives -1, the prefix is empty and the token is just reg_token.
        if( ( reg_token != null ) && ( ! reg_token.isEmpty() ) )
            token = token.substring( 0, token.lastIndexOf("/")+1 ) + settings.get( "reg_token" );
        return token;
    }

    // Returns the value of a Basic Authorization header.
    public static String getEncodedAuthStr( HashMap<String,String> settings ) {
        String encoded = "";
        Pair<String, String> token = getAuthPair( settings );
        // The password already contains a colon, so with user "a/new", sig "S" and username "u"
        // this gives "a/new:S:u", and only the first colon separates user from password.
        String plain = token.first + ":" + token.second;
        try {
            // NO_WRAP keeps the Base64 text on one line, as a header value needs; if UTF-8 is
            // unavailable the method returns the initial empty value.
            encoded = "Basic " + Base64.encodeToString( plain.getBytes("UTF-8"), Base64.NO_WRAP );
        } catch( UnsupportedEncodingException x ) {
            Log.getStackTraceString( x );
        }
        return encoded;
    }

    public static Pair<String,String> getAuthPair( HashMap<String,String> settings ) {
        String username = getToken( settings );
        String password = settings.get( "pref_sig" ) + ":" + settings.get( "pref_username" );
        return new Pair <String, String> (username, password);
    }

    public boolean setHTTPAuth(AppCompatActivity activity, WebView webView, String url ) {
        boolean set = false;
        // API 26 and later store credentials through WebViewDatabase; older releases go through
        // the WebView. Only the argument the chosen branch needs must be non-null, or an
        // AssertionError is thrown.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if( activity == null )
                throw new AssertionError();
            set = setHTTPAuth( activity, url );
        } else {
            if( webView == null )
                throw new AssertionError();
            set = setHTTPAuth( webView, url );
        }
        return set;
    }

    private boolean setHTTPAuth( WebView webView, String url ) {
        try {
            URI uri = new URI(url);
            Pair<String, String> token = getAuthPair(settings);
            webView.setHttpAuthUsernamePassword(uri.getHost(), REALM, token.first, token.second);
            return true;
        } catch( URISyntaxException x ) {
            // A malformed URL stores nothing and makes the method return false.
            Log.e( TAG, x.getInput() );
            return false;
        }
    }

    private boolean setHTTPAuth( AppCompatActivity activity, String url ) {
        WebViewDatabase webViewDB = WebViewDatabase.getInstance( activity );

        try {
            URI uri = new URI(url);
            Pair<String, String> token = getAuthPair(settings);
            webViewDB.setHttpAuthUsernamePassword(uri.getHost(), REALM, token.first, token.second);
            return true;
        } catch( URISyntaxException x ) {
            x.printStackTrace();
            return false;
        }
    }
}
