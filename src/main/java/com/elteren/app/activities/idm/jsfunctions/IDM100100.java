package com.elteren.app.activities.idm.jsfunctions;

/**
 * Builds javascript: URLs that call home, refresh and logout on the page's MobileApp object, and
 * one that clicks a menu item.
 */
class IDM100100 {
    private static String JS = "javascript:";
    private static String JS_OBJ = "MobileApp";

    static String HOME(){
        return JS + "(" + JS_OBJ + ".home())";
    }

    static String REFRESH(){
        return JS + "(" + JS_OBJ + ".refresh())";
    }

    static String LOGOUT(){
        return JS + "(" + JS_OBJ + ".logout())";
    }

    // clicks the menu item with the given data-menuitem value
    static String CLICK_TAB(String tab){
        // tab is placed inside the attribute selector as is; when nothing matches, the script
        // clicks nothing.
        return "javascript: var route = $('*[data-menuitem=\"" + tab + "\"]');" +
                "if(route.length){route[0].click();}";
    }
}
