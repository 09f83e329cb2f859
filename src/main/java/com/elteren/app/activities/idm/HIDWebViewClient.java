package com.elteren.app.activities.idm;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.elteren.app.R;
import com.elteren.app.activities.idm.jsfunctions.InstanceJS;
import com.elteren.app.util.network.Connection;
import com.elteren.app.util.settings.InstanceSettings;

/**
 * The purpose of this class is to handle displaying errors/checking authentication necessities.
 *
 */
class HIDWebViewClient extends WebViewClient {
    /**
     * authErrorCount is incremented before the comparison. The first two requests are answered
     * with stored credentials and the third and later ones are cancelled, until a page finishes.
     */
    private static final int      MAX_AUTH_RETRIES = 3;
    private static final String   TAG = "WebViewClient";

    private int          authErrorCount = 0;
    private IDM idm;

    /**
     * Constructor creates new WebViewClient object
     *
     * @param idm IDM object that uses the WebViewClient
     */
    public HIDWebViewClient(IDM idm){
        this.idm = idm;
    }

    /**
     * Override used to determine if the URL to be loaded is one that we want to open or not
     * The primary conditions for it not being loaded are if
     * 1. The network is offline
     * 2. The file contains ".vfc" extension
     *
     * @param view the WebView that uses the loaded functions
     * @param url  the url that we want to see if we load or not
     * @return true if the page should not be loaded
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The connectivity check comes first, so while offline every navigation is blocked with a
        // toast, not just .vfc ones. Returning true stops the WebView loading the URL.
        if (!Connection.checkNetworkConnectivity(idm.getBaseContext())) {
            Toast.makeText(view.getContext(), idm.getString(R.string.webview_connection_failure_toast), Toast.LENGTH_LONG).show();
            return true;
        }
        // URLs ending in .vfc are not loaded in the WebView. Any other URL is left to the WebView.
        return url.endsWith(".vfc");
    }

    /**
     * Override done create custom error handling for SSL Errors
     * @param view used to display WebView
     * @param handler handles the errors
     * @param error contains the error that needs to be dealt with
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The primary error is the SslError constant printed as an int, followed by the full error
        // text.
        String  msg = "SSL error [" + Integer.toString(error.getPrimaryError()) + "] " + error.toString();
        Toast.makeText(view.getContext(), msg, Toast.LENGTH_LONG).show();
        // Cancelling aborts the load, so a page with any SSL error is not shown.
        handler.cancel();
    }

    /**
     * The override is done to adjust the number of authentication error calls coming from webview
     * @param view used to display WebView
     * @param handler handler for the authentication
     * @param host authentication host
     * @param realm realm used to store username + password and used to login for user
     */

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        //It is desirable to limit the number of attempts at giving proper credentials.
        authErrorCount++;
        if(authErrorCount >= MAX_AUTH_RETRIES) {
            handler.cancel();
        } else {
            // The stored pair holds the username at index 0 and the password at index 1. With no
            // pair stored for the host and realm the request is cancelled.
            String [] credentials = getAuthCredentials(view, host, realm);
            if (credentials == null)
                handler.cancel();
            else
                handler.proceed(credentials[0], credentials[1]);
        }
    }

    //From API 26 the stored credentials are read from WebViewDatabase instead of the deprecated WebView call.
    private String [] getAuthCredentials(WebView view, String host, String realm){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebViewDatabase.getInstance(idm).getHttpAuthUsernamePassword(host, realm);
        } else {
            return view.getHttpAuthUsernamePassword(host, realm);
        }
    }

    /**
     * OnPageStarted is a page override used to change some code displays when a page starts loading
     * @param view used to display WebView
     * @param url the url that will be displayed
     * @param favicon the favicon for the URL
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The quick action is hidden while loading. onPageStart also sets pageLoading, which lets
        // pull-to-refresh start.
        idm.fabAction.hideQuickAction();
        idm.onPageStart();
    }

    /**
     * Override the onPageFinished to run the post load scripts and hide the loading indicator
     *
     * @param view WebView that has finished loading the page
     * @param url the url that was loaded
     */

    @Override
    public void onPageFinished(WebView view, String url) {
        // A finished page starts the count of auth requests again.
        authErrorCount = 0;
        // Post-load scripts run before onPageFinished hides the spinner and clears pageLoading.
        postLoadTasks(view);
        idm.onPageFinished();
    }

    private void postLoadTasks(WebView view){
        InstanceJS.handleProductTabs(InstanceSettings.getVersion(idm), view);
    }

    /**
     * The toast and the spinner change are posted to the UI thread. The older overload below does
     * the same.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        idm.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(idm, error.getDescription(), Toast.LENGTH_LONG).show();
                idm.toggleIsLoading(View.INVISIBLE);
            }
        });
        // pageLoading stays true after an error, so pull-to-refresh remains available to reload.
        idm.setPageLoading(true);
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode, final String description, String failingUrl) {
        idm.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(idm, description, Toast.LENGTH_LONG).show();
                idm.toggleIsLoading(View.INVISIBLE);
            }
        });
        idm.setPageLoading(true);
    }
}
