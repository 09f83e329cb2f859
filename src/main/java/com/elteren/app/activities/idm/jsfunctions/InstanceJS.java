/*
 * Picks the JavaScript for a page action by product version and runs it in the given web view,
 * returning whether a script was sent. Each method tests versions from newest to oldest and takes
 * the first passing branch, so the order of the checks decides which builder class applies. Most
 * actions use loadUrl with a javascript: URL; logout uses evaluateJavascript so its result reaches
 * the callback.
 */
package com.elteren.app.activities.idm.jsfunctions;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elteren.app.activities.idm.IAMVersion;

public class InstanceJS {

    public static boolean removeToolBar(
            final int version, final WebView idmView){
        // ACTION: remove tool bar
        if (IAMVersion.compatible110100(version)) {
            // Versions passing compatible110100 get no script and false, so the 100000 header
            // script applies only below that.
            return false;
        }else if(IAMVersion.compatible100000(version)) {
            idmView.loadUrl(IDM100000.REMOVE_TOOL_BAR());
            return true; // remove toolbar
        }
        return false; // do not 'remove' toolbar
    }

    public static boolean handleProductTabs(final int version, final WebView idmView){
        // ACTION:  handle tabs
        if (IAMVersion.compatible110000(version)){
            // Same pattern, with compatible110000 as the cutoff for sending the product-tab
            // script.
            return false;
        }else if(IAMVersion.compatible100000(version)) {
            idmView.loadUrl(IDM100000.HANDLE_PRODUCT_TABS());
            return true; // handle product tabs
        }
        return false;
    }

    public static boolean clickTab(final String tab, final int version, final WebView idmView){
        // Only versions passing compatible100102 get the click; others return false without
        // touching the page.
        if(IAMVersion.compatible100102(version)) {
            idmView.loadUrl(IDM100100.CLICK_TAB(tab));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the other methods, this one takes version as a String.
     */
    public static boolean logout(final String version, final WebView idmView, final ValueCallback<String> jsCallback){
        // TASK logs out of the idm instance programmatically
        if(IAMVersion.compatible110100(version)) {
            idmView.evaluateJavascript(IDM110000.LOGOUT(),jsCallback);
        }else if(IAMVersion.compatible100100(version)) {
            idmView.evaluateJavascript(IDM100100.LOGOUT(),jsCallback);
        } else{
            return false;
        }
        return true;
    }

    public static boolean refresh(final int version, final WebView idmView){
        // TASK refreshes the product page
        if(IAMVersion.compatible110100(version)) {
            idmView.loadUrl(IDM110000.REFRESH());
        }else if(IAMVersion.compatible100100(version)) {
            idmView.loadUrl(IDM100100.REFRESH());
        }else if(IAMVersion.compatible100000(version)){
            idmView.loadUrl(IDM100000.REFRESH());
        }else {
            // refresh and home always send a script and return true, falling back to the oldest
            // toolbar event when no check passes.
            idmView.loadUrl(IDM090000.REFRESH());
        }
        return true;
    }

    public static boolean home(final int version, final WebView idmView){
        // TASK goes to the IDM product home page from any page in the product
        if(IAMVersion.compatible110100(version)) {
            idmView.loadUrl(IDM110000.HOME());
        }else if(IAMVersion.compatible100100(version)) {
            idmView.loadUrl(IDM100100.HOME());
        }else if(IAMVersion.compatible100000(version)){
            idmView.loadUrl(IDM100000.HOME());
        }else {
            idmView.loadUrl(IDM090000.HOME());
        }
        return true;
    }

    public static boolean back(final int version, final WebView idmView){
        // TASK goes back a page in the product
        if(IAMVersion.compatible110100(version)) {
            idmView.loadUrl(IDM110000.BACK());
        }else if(IAMVersion.compatible100000(version)){
            idmView.loadUrl(IDM100000.BACK());
        }else {
            idmView.loadUrl(IDM090000.BACK());
        }
        return true;
    }
}
