/*
 * Checks the version-driven rules the portal relies on. These are URLCreator's activation, start
 * and sign-in URLs for a given product version, IAMVersion's compatibility thresholds, and the
 * JavaScript that InstanceJS injects for each version. It also covers ResultReader's parsing of
 * page data. WebViews are built on the Robolectric application and read back through their shadows
 * to get the last loaded URL or evaluated script.
 */
package com.elteren.app.activities.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.elteren.app.activities.idm.jsfunctions.InstanceJS;
import com.elteren.app.util.json.ResultReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The version rules, URLs, scripts and page data that the portal jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class IdmRulesTest {

    /**
     * Stored settings with a fixed base URL and fixed credentials; only the product version
     * changes between cases.
     */
    private static URLCreator urls(String version) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("pref_app_url", "https://iam.example/idm");
        settings.put("pref_username", "alice");
        settings.put("pref_regid", "idm/x1");
        settings.put("pref_sig", "s1");
        settings.put("pref_gcm_token", "t1");
        settings.put("pref_product_version", version);
        return new URLCreator(settings);
    }

    @Test
    public void activationUrlAddsTheTokenFrom100000AndCgiFrom100100() {
        // idm/x1 appears URL-encoded as idm%2Fx1. At 99999 there is no TOKEN, and from 100000 the
        // push token t1 is appended. From 100100 the path also gains cgi/.
        String query = "?LANG=en_US&TRANSACTION=F_DEVICE_REGISTER&DEVICEREGID=idm%2Fx1&DEVICEUSERID=alice&DEVICESIG=s1";
        assertEquals("https://iam.example/idm/psf.exe" + query, urls("99999").activationURL());
        assertEquals("https://iam.example/idm/psf.exe" + query + "&TOKEN=t1", urls("100000").activationURL());
        assertEquals("https://iam.example/idm/cgi/psf.exe" + query + "&TOKEN=t1", urls("100100").activationURL());
    }

    @Test
    public void startUrlIsTheMobilePageFrom100100() {
        // Version 100099 still starts at psf.exe, while 100100 switches to the mobile app page.
        assertEquals("https://iam.example/idm/psf.exe?LANG=en_US&userid=alice", urls("100099").getURL(true));
        assertEquals("https://iam.example/idm/index-mobileapp.html?LANG=en_US&userid=alice", urls("100100").getURL(true));
    }

    @Test
    public void authUrlIsTheJsonActionFrom110000() {
        // Before 110000 the sign-in URL is an action query, under cgi/ at 109999 but not at
        // 100000. From 110000 it is the short mobileAuth:updAuth form.
        assertEquals("https://iam.example/idm/cgi/ajax.exe?action=mobileAuth&subAction=updAuth&transaction=C_AUTHCHAIN_LOGIN",
                urls("109999").ajaxAuthURL());
        assertEquals("https://iam.example/idm/cgi/ajax.exe?mobileAuth:updAuth", urls("110000").ajaxAuthURL());
        assertEquals("https://iam.example/idm/ajax.exe?action=mobileAuth&subAction=updAuth&transaction=C_AUTHCHAIN_LOGIN",
                urls("100000").ajaxAuthURL());
    }

    @Test
    public void versionChecksAreInclusiveBoundaries() {
        // Each entry pairs a threshold with a check index. Every check fails one below its
        // threshold and passes at it; for example, compatible110000 is false for 109999 and true
        // for 110000.
        int[][] bounds = {{100000, 0}, {100100, 1}, {100102, 2}, {110000, 3}, {110100, 4}, {120000, 5}};
        for (int[] bound : bounds) {
            assertFalse(check(bound[1], bound[0] - 1));
            assertTrue(check(bound[1], bound[0]));
        }
        // The checks also accept a version string, and the base version lies below 100000.
        assertTrue(IAMVersion.compatible110000("110000"));
        assertFalse(IAMVersion.compatible100000(IAMVersion.getBaseVersion()));
    }

    /**
     * Maps an index to its compatibility check; any index of 5 or above falls through to
     * compatible120000.
     */
    private static boolean check(int which, int version) {
        switch (which) {
            case 0: return IAMVersion.compatible100000(version);
            case 1: return IAMVersion.compatible100100(version);
            case 2: return IAMVersion.compatible100102(version);
            case 3: return IAMVersion.compatible110000(version);
            case 4: return IAMVersion.compatible110100(version);
            default: return IAMVersion.compatible120000(version);
        }
    }

    /** The script that the action loads into a fresh WebView. */
    private static String script(BiConsumer<Integer, WebView> action, int version) {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        // The action receives the version and the view, and the result is the last URL it loaded,
        // or null if it loaded none.
        action.accept(version, view);
        return shadowOf(view).getLastLoadedUrl();
    }

    private static String home(int version) {
        return script(InstanceJS::home, version);
    }

    private static String back(int version) {
        return script(InstanceJS::back, version);
    }

    @Test
    public void eachVersionGetsItsScripts() {
        // There are four generations of home script. From 110100 it calls the Angular interface,
        // from 100100 MobileApp, and from 100000 it clicks the home submit button through a jQuery
        // selector. Below that it sends a toolbar event.
        assertEquals("javascript:angular.mobileAppInterface.actions.home()", home(110100));
        assertEquals("javascript:(MobileApp.home())", home(100100));
        assertEquals("javascript:($(\"[name='SUBMIT-HOME.x']\")[0].click())", home(100000));
        assertEquals("javascript:(Mobile.handleMobileAppToolbarEvent('HOME'))", home(90000));
        assertEquals("javascript:angular.mobileAppInterface.actions.goBack()", back(110100));
        assertTrue(back(100100).startsWith("javascript:if( MobileApp.goBack === undefined )"));
        assertEquals("javascript:( Mobile.handleMobileAppToolbarEvent( 'BACK' ) )", back(90000));

        WebView view = new WebView(RuntimeEnvironment.getApplication());
        // logout reports whether it ran. At 100099 it returns false and evaluates nothing. At
        // 100100 it returns true and runs through evaluateJavascript rather than loadUrl.
        assertFalse(InstanceJS.logout("100099", view, null));
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(InstanceJS.logout("100100", view, null));
        assertEquals("javascript:(MobileApp.logout())", shadowOf(view).getLastEvaluatedJavascript());

        // Tab clicks start at 100102. Product tabs are handled at 100000 but not at 90000 or
        // 110000, and when handled they ask the page for its menu options through the JavaScript
        // interface.
        assertFalse(InstanceJS.clickTab("users", 100101, view));
        assertTrue(InstanceJS.clickTab("users", 100102, view));
        assertFalse(InstanceJS.handleProductTabs(90000, view));
        assertTrue(InstanceJS.handleProductTabs(100000, view));
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:" + JavaScriptInterface.JS_INTERFACE_NAME + ".getMenuOptions("));
        assertFalse(InstanceJS.handleProductTabs(110000, view));
        // The toolbar is removed at 100000 but not at 110100.
        assertTrue(InstanceJS.removeToolBar(100000, view));
        assertEquals("javascript:if(typeof MobileApp !== \"undefined\"){MobileApp._hideHeader()}",
                shadowOf(view).getLastLoadedUrl());
        assertFalse(InstanceJS.removeToolBar(110100, view));
    }

    @Test
    public void pageDataIsRead() {
        // Tabs are read from comma-joined objects in either key order; an object with an extra
        // title key makes the whole result empty.
        Map<String, String> tabs = ResultReader.tabs("{\"text\":\"Users\",\"url\":\"u\"},{\"url\":\"r\",\"text\":\"Roles\"}");
        assertEquals(Map.of("Users", "u", "Roles", "r"), tabs);
        assertEquals(Map.of(), ResultReader.tabs("{\"text\":\"Users\",\"url\":\"u\",\"title\":\"x\"},{\"text\":\"Roles\",\"url\":\"r\"}"));

        // Input that is not JSON gives null, while valid JSON without ACTIONS gives an empty set.
        assertNull(ResultReader.menuItems("no json"));
        assertEquals(Set.of(), ResultReader.menuItems("{}"));
        assertEquals(Set.of("Home", "Logout"), ResultReader.menuItems("{\"ACTIONS\": [\"Home\", \"Logout\"]}"));

        assertNull(ResultReader.quickActions("no json", "ANDROID_TTS"));
        // DATA is grouped under the requested action; asking for a different action than the
        // payload's gives an empty map.
        assertEquals(Map.of("ANDROID_TTS", Set.of("12")),
                ResultReader.quickActions("{\"ACTION\": \"ANDROID_TTS\", \"DATA\": \"12\"}", "ANDROID_TTS"));
        assertEquals(Map.of(), ResultReader.quickActions("{\"ACTION\": \"ANDROID_TTS\"}", "OTHER"));
    }
}
