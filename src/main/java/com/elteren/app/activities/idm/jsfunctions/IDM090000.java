/*
 * Builds javascript: URLs that ask the page's Mobile object to handle a toolbar event named BACK,
 * HOME or REFRESH.
 */
package com.elteren.app.activities.idm.jsfunctions;

class IDM090000 {
    private static String JS = "javascript:";
    private static String JS_OBJ = "Mobile";

    static String BACK() {
        return JS + "( " + JS_OBJ + ".handleMobileAppToolbarEvent( 'BACK' ) )";
    }

    static String HOME() {
        return JS + "(" + JS_OBJ + ".handleMobileAppToolbarEvent('HOME'))";
    }

    static String REFRESH() {
        return JS + "(" + JS_OBJ + ".handleMobileAppToolbarEvent('REFRESH'))";
    }
}
