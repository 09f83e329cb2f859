/*
 * Stores registration profiles in one private SharedPreferences file, with each key built as
 * profile name, a hyphen and a SettingsTag key, such as "work-pref_sig". The CURRENT key names the
 * active profile, and most getters and setters build their key from it. CURRENT and the GCM token
 * are stored without a prefix. Profiles are found by scanning for string entries whose key ends in
 * the PROFILE tag. createProfile, deleteProfile and removeAll write with commit, while the
 * single-value setters use apply.
 */
package com.elteren.app.util.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.elteren.app.activities.idm.IAMVersion;
import com.elteren.app.activities.settings.RegistrationJSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InstanceSettings {

    static final int ACCESS_MODE = Context.MODE_PRIVATE;
    static final String PREF_FILE_NAME = "com.elteren.instance_settings";
    public static final String TAG = "INSTANCE_SETTINGS";

    /**
     * The map's PROFILE entry names the new profile, which also becomes current. Every entry, the
     * name included, is written under that name's prefix. Registering an existing name overwrites
     * the keys in the map and leaves that profile's other keys as they were.
     */
    public static void createProfile(HashMap<String, String> instanceProperties, Object obj) {

        SharedPreferences settings = getInstanceSharedPrefs(obj);
        SharedPreferences.Editor prefs = settings.edit();

        String profile_name = instanceProperties.get(SettingsTag.PROFILE);
        //Sets current profile to profile being registered
        prefs.putString(SettingsTag.CURRENT, profile_name);

        for (Map.Entry<String, String> entry: instanceProperties.entrySet()) {
            setString(profile_name, entry.getKey(), entry.getValue(), prefs);
        }

        //Marks the new profile as activated
        prefs.putBoolean(getFullKey(profile_name, SettingsTag.ACTIVATED), true);
        // commit blocks until the file is written, unlike the apply used by the single-value
        // setters.
        prefs.commit();
    }




    /**
     * Builds the key from the current profile; its argument order is the reverse of the two-string
     * overload. With CURRENT "work", SIG becomes "work-pref_sig". With no current profile the
     * prefix is empty, giving "-pref_sig".
     */
    private static String getFullKey(String key, SharedPreferences sharedPrefs){
        return getFullKey(sharedPrefs.getString(SettingsTag.CURRENT, ""), key);
    }


    public static void setGCMToken(Context context){
        GCMData token = new GCMData(context);
        token.setGCMToken();
    }

    /**
     * A null map fails and an empty map passes. OPTIONAL keys, only VERSION, are skipped without
     * checking their value. Every other key must be in PREF_LIST, and its value must not be in
     * RegistrationJSON.ERR_LIST.
     */
    public static boolean validateQR(HashMap<String, String> instanceProperties) {

        if (instanceProperties == null){
            return false;
        }

        for(Map.Entry<String, String> entry: instanceProperties.entrySet()){

            //Check for optional properties
            if(SettingsTag.OPTIONAL.contains(entry.getKey())) continue;

            //Check for pref list containing the key
            if(!SettingsTag.PREF_LIST.contains(entry.getKey())) return false;

            //Check constraints on entry value
            if(RegistrationJSON.ERR_LIST.contains(entry.getValue())){
                return false;
            }
        }
        return true;
    }

    /**
     * Reads each PREF_LIST key of the current profile, with missing strings as "" and a missing
     * ACTIVATED as "false". It then adds the shared GCM token, which is not in PREF_LIST.
     */
    public static HashMap<String, String> getInstanceSettings(Object obj){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        HashMap<String, String> settingValues = new HashMap<>();
        Iterator<String> iter = SettingsTag.PREF_LIST.iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            // ACTIVATED is stored as a boolean, so it is read with getBoolean and turned into
            // "true" or "false".
            if (key.equals(SettingsTag.ACTIVATED))
                settingValues.put(key,
                        String.valueOf(settings.getBoolean(getFullKey(key, settings), false)));
            else
                settingValues.put(key, settings.getString(getFullKey(key, settings), ""));
        }
        settingValues.put(SettingsTag.GCM, getGCMToken(obj));
        return settingValues;
    }

    public static String getRegId(Object obj) {
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        return settings.getString(getFullKey(SettingsTag.REGID, settings), "");
    }


    //Retrieve all profiles or non-current profiles
    public static ArrayList<String> getProfiles(Object object, boolean get_all){

        //Get the current profile name to extract from list
        String current_profile = "";
        if (!get_all) current_profile = InstanceSettings.getCurrentProfile(object);

        // Takes a SharedPreferences directly, as getNextProfile passes one, or an activity or
        // context to open the file.
        SharedPreferences inputSettings;
        if(object instanceof SharedPreferences){
            inputSettings = (SharedPreferences) object;
        } else{
            inputSettings = InstanceSettings.getInstanceSharedPrefs(object);
        }

        ArrayList<String> profiles = new ArrayList<>();
        Map<String, ?> existingProfiles = inputSettings.getAll();

        //Iterate through preference list and find profile names
        for(Map.Entry<String, ?> entry : existingProfiles.entrySet()) {
            // Only string entries whose key ends in the PROFILE tag hold profile names. Take
            // "work-pref_profile_name" = "work", "home-pref_profile_name" = "home" and current
            // profile "work": with get_all false the result is ["home"]. The list follows getAll's
            // map order, which is not fixed.
            if(entry.getValue() instanceof String){
                //Filters the current profile as well as stored items other
                //than profiles
                if(entry.getValue().equals(current_profile)
                        && entry.getKey().endsWith(SettingsTag.PROFILE)) continue;
                if(entry.getKey().endsWith(SettingsTag.PROFILE))
                    profiles.add((String) entry.getValue());
            }
        }
        return profiles;
    }

    public static String getSig(Object obj){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        return settings.getString(getFullKey(SettingsTag.SIG, settings), "");

    }

    public static boolean isActivated(Object obj){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        return settings.getBoolean(getFullKey(SettingsTag.ACTIVATED, settings), false);
    }

    public static String getProfileName(Object obj){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        return settings.getString(getFullKey(SettingsTag.PROFILE, settings), "");
    }

    public static int getVersion(Object obj){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        String version = settings.getString(getFullKey(SettingsTag.VERSION, settings), "");
        // A stored version that is not an integer makes parseInt throw NumberFormatException.
        if (version.isEmpty()) return IAMVersion.BASE_VERSION;
        else return Integer.parseInt(version);
    }

    public static String getCurrentProfile(Object obj){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        return settings.getString(SettingsTag.CURRENT, "");
    }

    public static boolean checkDuplicate(Object obj, String profile_name){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        // True when this name already has a non-empty stored profile name, that is, when it was
        // registered before.
        return !(settings.getString(getFullKey(profile_name, SettingsTag.PROFILE), "")).isEmpty();
    }

    public static void setCurrentProfile(Object obj, String current_profile){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putString(SettingsTag.CURRENT, current_profile);
        prefs.apply();
    }

    public static void setVersion(Object obj, String version){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        SharedPreferences.Editor modifier_prefs = settings.edit();
        // Writes under the current profile's prefix, so the target profile must be made current
        // first.
        modifier_prefs.putString(getFullKey(SettingsTag.VERSION, settings), version);
        modifier_prefs.apply();
    }

    public static void setActivated(Object obj, boolean value){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean(getFullKey(SettingsTag.ACTIVATED, settings), value);
        prefs.apply();
    }

    //Formats app url from original received app url to correct url
    public static String formatAppUrl(String app_url, String regid){


        if(app_url.charAt(app_url.length() - 1) != '/'){
            app_url += "/";
        }

        if(!(app_url.contains("https") || app_url.contains("http"))){
            app_url = "https://" + app_url;
        }
        regid = regid.substring(0, regid.lastIndexOf('/'));
        return app_url + regid;
    }

    public static void formatSetting(HashMap<String, String> settings){
        // Rewrites APP_URL in place from APP_URL and REGID, and replaces an empty or ERR_LIST
        // version with the base version. The map must hold all three keys.
        String app_url = settings.get(SettingsTag.APP_URL);
        String regid = settings.get(SettingsTag.REGID);
        app_url = formatAppUrl(app_url, regid);
        settings.put(SettingsTag.APP_URL, app_url);
        String version = settings.get(SettingsTag.VERSION);
        if(version.isEmpty() || RegistrationJSON.ERR_LIST.contains(version)){
            settings.put(SettingsTag.VERSION, IAMVersion.getBaseVersion());
        }
    }

    public static int getProfileCount(Object obj){
        // Counts every profile, the current one included, using the same key test as getProfiles.
        int count = 0;
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        Map<String, ?> allSettings = settings.getAll();
        for(Map.Entry<String, ?> entry : allSettings.entrySet()) {
            if(entry.getValue() instanceof String){
                if(entry.getKey().endsWith(SettingsTag.PROFILE))
                    count++;
            }
        }
        return count;
    }

    public static String getGCMToken(Object obj){
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        return settings.getString(SettingsTag.GCM, "");
    }



    //Returns String of the next profile that becomes current
    //Returns empty string if there are no other profiles
    public static String deleteProfile(Object obj, String name){

        // Removes only the named profile's PREF_LIST keys; the GCM token and other profiles stay.
        SharedPreferences settings = getInstanceSharedPrefs(obj);
        SharedPreferences.Editor prefs = settings.edit();
        //Deletes the given profile's settings
        for(String key : SettingsTag.PREF_LIST){
            prefs.remove(getFullKey(name, key));
        }

        //Sets current profile or deletes it if there are no profiles left
        //If there are active profiles, retrieves the first value not
        //Equal to the deleted profile
        String next_profile = getNextProfile(settings, name);
        // The removals are not committed yet, so settings still lists the deleted profile, which
        // is why getNextProfile skips it by name. An empty result means no profile is left, and
        // CURRENT is removed.
        if (next_profile.isEmpty()){
            prefs.remove(SettingsTag.CURRENT);
        } else{
            prefs.putString(SettingsTag.CURRENT, next_profile);
        }

        prefs.commit();
        return next_profile;
    }

    public static void deleteCurrentProfile(Object obj){
        String current = getCurrentProfile(obj);
        deleteProfile(obj, current);
    }


    /**
     * Returns the first profile in getAll order whose name differs from name, or "" when there is
     * none.
     */
    private static String getNextProfile(SharedPreferences settings, String name){
        ArrayList<String> profiles = getProfiles(settings, true);
        for(String profile : profiles) {
            if (!profile.equals(name)){
                return profile;
            }
        }
        return "";
    }


    /**
     * An AppCompatActivity is also a Context, so both branches open the same file. Any other
     * object, a SharedPreferences included, throws AssertionError.
     */
    static SharedPreferences getInstanceSharedPrefs(Object obj){
        SharedPreferences out;
        if(obj instanceof AppCompatActivity){
            out = ((AppCompatActivity) obj).getSharedPreferences(PREF_FILE_NAME, ACCESS_MODE);
        } else if(obj instanceof Context){
            out = ((Context) obj).getSharedPreferences(PREF_FILE_NAME, ACCESS_MODE);
        } else{
            throw new AssertionError();
        }
        return out;
    }

    private static void setString(String profile_name, String key, String value,
                                  SharedPreferences.Editor prefs){
        prefs.putString(getFullKey(profile_name, key), value);
    }


    static String getFullKey(String profile_name, String key){
        return profile_name + "-" + key;
    }

    /**
     * Clears the whole file: every profile, CURRENT and the GCM token.
     */
    public static void removeAll(Object obj){
        getInstanceSharedPrefs(obj).edit().clear().commit();
    }
}
