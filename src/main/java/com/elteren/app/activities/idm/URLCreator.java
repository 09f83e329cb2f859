/*
 * Builds the app's entry, device-activation and auth URLs from stored preference values, choosing
 * script paths and parameters by product version. The constructor reads every value once and fixes
 * the psf and ajax paths, so a later version change needs a new instance. getURL picks the entry
 * URL for a logged-in user and the activation URL otherwise.
 */
package com.elteren.app.activities.idm;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class URLCreator {
    private final String TAG = "URL GENERATOR";
    private final String PSF = "psf", AJAX="ajax";
    private String appURL, username, regid, sig, token, version;
    private final Map<String, String> CGI = new HashMap<>();

    // initiate from preferences map of name/val pairs
    public URLCreator(HashMap<String, String> auths){
        // A key missing from the map leaves its field null.
        appURL = auths.get("pref_app_url");
        username = auths.get("pref_username");
        regid = auths.get("pref_regid");
        sig = auths.get("pref_sig");
        token = auths.get("pref_gcm_token");
        version = auths.get("pref_product_version");
        setCGI();
    }

    private void setCGI(){
        if (IAMVersion.compatible100100(version)) {
            CGI.put(PSF, "cgi/psf.exe");
            CGI.put(AJAX, "cgi/ajax.exe");
        }else {
            CGI.put(PSF, "psf.exe");
            CGI.put(AJAX, "ajax.exe");
        }
    }

    private Uri.Builder baseURL(){
        // Every URL from this builder starts with a LANG parameter from the default locale, such
        // as "en_US".
        return Uri.parse(appURL)
                .buildUpon().appendQueryParameter("LANG", Locale.getDefault().toString());
    }

    private void versionDependPath(Uri.Builder builder){
        if (IAMVersion.compatible100100(version)){
            builder.appendEncodedPath("index-mobileapp.html");
        }else{
            builder.appendEncodedPath(CGI.get(PSF));
        }
    }

    public String initialURL(){
        Uri.Builder builder = baseURL();
        builder.appendQueryParameter("userid", username);
        versionDependPath(builder);
        builder.build();
        return builder.toString();
    }

    public String activationURL(){
        Uri.Builder builder = baseURL();
        builder.appendQueryParameter("TRANSACTION", "F_DEVICE_REGISTER")
                .appendQueryParameter("DEVICEREGID", regid)
                .appendQueryParameter("DEVICEUSERID", username)
                .appendQueryParameter("DEVICESIG", sig)
                .appendEncodedPath(CGI.get(PSF));

        // The activation URL always uses the psf path and adds TOKEN only when compatible100000
        // passes.
        versionDependQueryParams(builder);
        builder.build();

        return builder.toString();
    }

    private String jsonAuthFormat(Uri.Builder builder){
        String base = builder.build().toString();
        return base + "?mobileAuth:updAuth";

    }

    private String formAuthFormat(Uri.Builder builder){
        builder
                .appendQueryParameter("action","mobileAuth")
                .appendQueryParameter("subAction", "updAuth")
                .appendQueryParameter("transaction", "C_AUTHCHAIN_LOGIN");
        return builder.build().toString();
    }

    public String ajaxAuthURL(){
        // Unlike baseURL, the auth URL carries no LANG parameter.
        Uri.Builder builder = Uri.parse(appURL)
                .buildUpon().appendEncodedPath(CGI.get(AJAX));
        return IAMVersion.compatible110000(version) ?
                jsonAuthFormat(builder) : formAuthFormat(builder);
    }

    private void versionDependQueryParams(Uri.Builder builder){
        if (!IAMVersion.compatible100000(version)){ return; }
        builder.appendQueryParameter( "TOKEN", token);
    }

    String getURL(boolean is_logged_in){
        return is_logged_in ?
                initialURL() : activationURL();
    }

}
