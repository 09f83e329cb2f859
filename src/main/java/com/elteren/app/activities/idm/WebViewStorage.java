/*
 * Wipes the web view's browsing state: history, the current page, saved HTTP auth credentials and
 * cookies. fullClear runs these in that order and reports completion only through the cookie
 * step's callback. clearCookies uses the asynchronous CookieManager API from API level 22 up and
 * the CookieSyncManager route below it.
 */
package com.elteren.app.activities.idm;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewStorage {
    private WebView webView;

    public WebViewStorage(WebView webview){
        webView = webview;
    }

    public void fullClear(AppCompatActivity activity, ValueCallback<Boolean> callback){
        clearHistory();
        loadBlank();
        WebViewDatabase.getInstance( activity ).clearHttpAuthUsernamePassword();
        clearCookies(activity, callback);
    }

    void clearHistory(){
        webView.clearHistory();
    }

    void loadBlank(){
        webView.loadUrl("about:blank");
    }

    private void preLollipopCookies(AppCompatActivity activity, ValueCallback<Boolean> callback) {
        final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity);
        cookieSyncMngr.startSync();
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();

        // The older route removes cookies synchronously, so the callback fires at once with true.
        callback.onReceiveValue(true);
    }

    private void asyncCookieClear(ValueCallback<Boolean> callback) {
        // The callback receives the removal result when it finishes; flush writes the cookie store
        // to persistent storage.
        CookieManager.getInstance().removeAllCookies(callback);
        CookieManager.getInstance().flush();
    }

    public void clearCookies(AppCompatActivity activity, ValueCallback<Boolean> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            asyncCookieClear(callback);
        }else{
            preLollipopCookies(activity, callback);
        }
    }

}
