/*
 * Four screen name constants, plus a set ALL that holds every one of them, built once in the
 * static block so callers can check whether a name belongs to the set.
 */
package com.elteren.app.util;

import java.util.HashSet;
import java.util.Set;

public class UIConstants
{
    public static final String SETTINGS = "SettingsFragment";
    public static final String SPLASH = "SplashScreenFragment";
    public static final String WEB_VIEW = "WebViewFragment";
    public static final String INTRO    = "IntroFragment";

    public static final Set<String> ALL;
    static {
        ALL = new HashSet<>();
        ALL.add( SETTINGS );
        ALL.add( SPLASH );
        ALL.add( WEB_VIEW );
        ALL.add( INTRO );
    }
}
