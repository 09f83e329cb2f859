/*
 * Holds the preference key names, the URL_-prefixed names and two key sets. PREF_LIST lists the
 * keys stored once per profile, and OPTIONAL lists the keys that validateQR lets through without
 * checks.
 */
package com.elteren.app.util.settings;

import java.util.HashSet;
import java.util.Set;

public class SettingsTag{

    static Set<String> OPTIONAL;
    public static Set<String> PREF_LIST;

    static{
        // The String constants below are compile-time constants, so their values are already set
        // here even though they are declared later.
        OPTIONAL = new HashSet<>();
        OPTIONAL.add(SettingsTag.VERSION);
        PREF_LIST = new HashSet<>();
        PREF_LIST.add(SettingsTag.APP_URL);
        PREF_LIST.add(SettingsTag.USERNAME);
        PREF_LIST.add(SettingsTag.REGID);
        PREF_LIST.add(SettingsTag.SIG);
        PREF_LIST.add(SettingsTag.PROFILE);
        PREF_LIST.add(SettingsTag.VERSION);
        PREF_LIST.add(SettingsTag.REG_TOKEN);
        PREF_LIST.add(SettingsTag.ACTIVATED);
    }

    public static final String NUMBER_PROFILES = "pref_number_profiles";
    public static final String APP_URL = "pref_app_url";
    public static final String USERNAME = "pref_username";
    public static final String REGID = "pref_regid";
    public static final String SIG = "pref_sig";
    public static final String PROFILE = "pref_profile_name";
    public static final String CURRENT = "pref_current_profile";
    public static final String REG_TOKEN = "reg_token";
    public static final String VERSION = "pref_product_version";

    /**
     * ACTIVATED is saved as a boolean rather than a string. GCM is left out of PREF_LIST because
     * the token is stored once for all profiles.
     */
    public static final String ACTIVATED = "pref_activated";
    public static final String GCM = "pref_gcm_token";
    public static final String DEFAULT_PROFILE_NAME = "default";
    public static final String URL_APP_URL = "appurl";
    public static final String URL_REGID = "regid";
    public static final String URL_SIG = "sig";
    public static final String URL_USERNAME = "profile";
    public static final String URL_VERSION = "version";

    //empty constructor
    private SettingsTag(){

    }
}
