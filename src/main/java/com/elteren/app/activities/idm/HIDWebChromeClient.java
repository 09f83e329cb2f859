package com.elteren.app.activities.idm;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * This class handles the WebChromeClient callbacks that help render the page,
 * such as popups and console messages.
 */
class HIDWebChromeClient extends WebChromeClient {

    private final  String   POPUP_DECORATOR = "MOBWORKERMAP-";
    private IDM idm;
    /**
     * Constructor creates new WebChromeClient object
     *
     * @param idm IDM object that uses the WebChromeClient
     */
    HIDWebChromeClient(IDM idm){
        this.idm = idm;
    }


    /**
     * Override done for popups/dialog boxes
     * @param view used to display WebView
     * @param isDialog flag to see if a popup should be displayed
     * @param isUserGesture flag to see if the popup received a user gesture
     * @param resultMsg Message created based on results
     * @return true on success of onCreateWindow override
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView.HitTestResult result = view.getHitTestResult();
        if(!createPopup(result))
            return false;
        // Returning true means the new WebView must be handed back through the transport and
        // resultMsg sent. setWebView must come before sendToTarget.
        WebView webView = idm.createIDMPopup();
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(webView);
        resultMsg.sendToTarget();

        return true;
    }

    /**
     * Popups are allowed only from product version 100100 on, and then only when the hit test has
     * no type or it has an extra that contains POPUP_DECORATOR. A non-numeric version setting
     * makes parseInt throw.
     */
    private boolean createPopup(WebView.HitTestResult result){
        if(!IAMVersion.compatible100100(idm.idmSettings.get("pref_product_version")))
            return false;
        if(result.getType() == WebView.HitTestResult.UNKNOWN_TYPE)
            return true;
        if(result.getExtra() != null && result.getExtra().contains(POPUP_DECORATOR))
            return true;
        return false;
    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("HitachiId", consoleMessage.message() + " -- From line " +
                consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        // Returning true marks the message as handled, so only this log line records it.
        return true;
    }
}
