/*
 * Exposes callbacks that page script in the product web view calls to drive the native screen.
 * They record activation and version in instance settings, update the title and tab bar from the
 * page's product links, set the overflow and quick-action menus, copy text, and open external
 * URIs. Each method forwards to the IDM activity passed to the constructor. Methods marked with
 * the JavascriptInterface annotation run on the WebView's bridge thread, not the UI thread.
 */
package com.elteren.app.activities.idm;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.elteren.app.R;
import com.elteren.app.util.json.Parser;
import com.elteren.app.util.json.ResultReader;
import com.elteren.app.util.settings.InstanceSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class JavaScriptInterface{
    private IDM idm;
    private static final String TAG = "JS_INTERFACE";
    /**
     * The page reaches these methods under this name. IDM100000 builds its product-tab script from
     * this field, but its BACK script writes the same name as a literal, so a rename must change
     * both.
     */
    public static String JS_INTERFACE_NAME = "HitachiIdAndroidApp";

    JavaScriptInterface(IDM ref){
        this.idm = ref;
    }

    /** record whether the page shows an activation success message */
    @JavascriptInterface
    public void checkActivationSuccess(String html){
        // Either of the two activation messages counts as success. A page with neither stores
        // false, so every checked page overwrites the flag.
        boolean success =  html.contains(idm.getString(R.string.settings_activation_success_pre_1002)) ||
                html.contains(idm.getString(R.string.settings_activation_success_post_1002));
        InstanceSettings.setActivated(idm, success);
    }

    /** return object of the current product options to update the tab bar */
    @JavascriptInterface
    public void getMenuOptions(final String data) {
        if (data.isEmpty()){ return; }
        Log.d("JS", data);
        // The payload is a JSON array from JSON.stringify, so dropping the first and last
        // characters strips the brackets before parsing into title-to-URL pairs, e.g. "[{a},{b}]"
        // becomes "{a},{b}".
        final HashMap<String, String> products = ResultReader.tabs(data.substring(1, data.length()-1));
        idm.updTitle(products);
        idm.updTabBar(products);
    }

    @JavascriptInterface
    public void sendClose(){
        idm.closeActiveIDM();
    }

    @Deprecated
    @JavascriptInterface
    public void setToolbarButtonStates(final String data) {}

    /** sets the items of the overflow menu */
    @JavascriptInterface
    public void enableMenuOptions(final String data) {
        idm.setEllipsesItems(data);
    }

    /** enables the quick actions requested by the page */
    @JavascriptInterface
    public void setQuickAction(String controlJSON){
        Map<String, Set<String>> map = ResultReader.quickActions( controlJSON, "ANDROID_TTS");
        idm.fabAction.enableAction(map);
    }

    @JavascriptInterface
    public void onPageStart(){
        idm.onPageStart();
    }

    @JavascriptInterface
    public void onPageFinished() {
        idm.onPageFinished();
    }

    // go to default page for app
    @JavascriptInterface
    public void goToLaunchpad(){
        idm.goToLaunchPad();
    }

    @JavascriptInterface
    public void updateVersion(String version_json){
        String version = ResultReader.getString(version_json, "VER");
        // An empty version leaves the stored version unchanged.
        if (version.isEmpty()){ return; }
        InstanceSettings.setVersion(idm, version);
    }

    @JavascriptInterface
    public void copyText(String text){
        ClipboardManager clipboard = (ClipboardManager)
                idm.getApplicationContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is dropped silently.
        if (clipboard == null){ return; }
        ClipData.Item item = new ClipData.Item(text);
        ClipData clip = new ClipData(
                idm.getString(R.string.copied_to_clipboard),
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                item);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void goToURI(String action){
        JSONObject act = Parser.getJSONObj(action);
        // Unparseable JSON opens nothing; otherwise the "address" field becomes the URI and "mime"
        // its type for a view intent.
        if (act == null){ return; }
        String mime = Parser.getStr(act, "mime");
        String uri = Parser.getStr(act, "address");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), mime);
        idm.startActivity(intent);
    }

}
