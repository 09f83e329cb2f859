package com.elteren.app.activities.idm.jsfunctions;

/**
 * Builds javascript: URLs that call home, goBack, refresh and logout on the page's
 * angular.mobileAppInterface.actions object.
 */
class IDM110000 {
    private static String JS = "javascript:";
    private static String JS_OBJ = "angular.mobileAppInterface.actions.";

    static String HOME(){
        return JS + JS_OBJ + "home()";
    }

    static String BACK(){
        return JS + JS_OBJ + "goBack()";
    }

    static String REFRESH(){
        return JS + JS_OBJ + "refresh()";
    }

    static String LOGOUT(){
        return JS + JS_OBJ + "logout()";
    }
}
