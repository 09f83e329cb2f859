/*
 * Builds javascript: URLs for pages that expose a MobileApp object and form submit buttons. They
 * hide the page header, send the page's product links to the app, and go back, home or refresh by
 * clicking those buttons.
 */
package com.elteren.app.activities.idm.jsfunctions;

import com.elteren.app.activities.idm.JavaScriptInterface;

class IDM100000 {
    private static String JS = "javascript:";
    private static String JS_OBJ = "MobileApp";

    static String REMOVE_TOOL_BAR() {
        // The typeof guard makes the script do nothing on pages without MobileApp.
        return JS + "if(typeof " + JS_OBJ +
                " !== \"undefined\"){" + JS_OBJ + "._hideHeader()}";
    }

    // initial menu options should come from browser page
    public static String GET_MENU_OPTIONS_FUNC = "getMenuOptions";

    // sends the product tabs of the page to the app
    static String HANDLE_PRODUCT_TABS() {
        String webviewFunction = JavaScriptInterface.JS_INTERFACE_NAME + "." + GET_MENU_OPTIONS_FUNC + "(JSON.stringify(";
        // Maps every link under the sideLink element to text, url and title fields and passes the
        // stringified array to getMenuOptions.
        return JS + webviewFunction +
                "document.getElements('#sideLink a').map(function(li) { return  { " +
                "text: li.get('text').trim(), url:li.get('href'), title: li.get('title').trim }; })));";
    }

    static String BACK(){
        // Without MobileApp.goBack, the script clicks the back button. If that button is disabled,
        // it closes the app when the transaction is F_OPTION or no home button exists, then uses
        // the home button instead.
        return JS + "if( " + JS_OBJ + ".goBack === undefined ){" +
                "  var backButton = $(\"[name='SUBMIT-BACK.x']\")[0];" +
                "  if( backButton.disabled ){" +
                "    if($(\"[name='TRANSACTION']\")[0].value === " +
                "\"F_OPTION\" || $(\"[name='SUBMIT-HOME.x']\")[0] === undefined)" +
                "    { HitachiIdAndroidApp.sendClose(); }" +
                "    backButton = $(\"[name='SUBMIT-HOME.x']\")[0];}" +
                "  backButton.click(); }else{ " + JS_OBJ +
                ".goBack(); }";
    }

    static String HOME(){
        return  JS + "($(\"[name='SUBMIT-HOME.x']\")[0].click())";
    }

    static String REFRESH(){
        return JS + "($(\"[name='SUBMIT-REFRESH.x']\")[0].click())";
    }
}
