/*
 * Gates features on product versions written as integers. Each check returns true when the version
 * is at or above its fixed threshold. The String overloads parse with Integer.parseInt first, so a
 * null or non-numeric string throws NumberFormatException to the caller.
 */
package com.elteren.app.activities.idm;

public class IAMVersion {
    /**
     * Used by IAMActions as the fallback version. getBaseVersion returns it as the string "90000".
     */
    public static final int BASE_VERSION = 90000;
    private static final int TEN_ZERO_ZERO = 100000;
    private static final int TEN_ONE_ZERO = 100100;
    private static final int TEN_ONE_TWO = 100102;
    private static final int ELEVEN_ZERO = 110000;
    private static final int ELEVEN_ONE = 110100;
    private static final int TWELVE_ZERO = 120000;

    /**
     * For example, "100102" passes compatible100100 and compatible100102 but fails
     * compatible110000.
     */
    public static boolean compatible100000(String version){return Integer.parseInt(version) >= TEN_ZERO_ZERO;}
    public static boolean compatible100100(String version){return Integer.parseInt(version) >= TEN_ONE_ZERO;}
    public static boolean compatible110000(String version){return compatible110000(Integer.parseInt(version));}
    public static boolean compatible110100(String version) {return compatible110100(Integer.parseInt(version));}
    public static boolean compatible100102(String version) {return compatible100102(Integer.parseInt(version));}
    public static boolean compatible120000(String version) {return compatible120000(Integer.parseInt(version));}
    public static String getBaseVersion(){return String.valueOf(BASE_VERSION);}

    public static boolean compatible100000(int version){return version >= TEN_ZERO_ZERO;}
    public static boolean compatible100100(int version){return version >= TEN_ONE_ZERO;}
    public static boolean compatible100102(int version){return version >= TEN_ONE_TWO;}
    public static boolean compatible110000(int version){return version >= ELEVEN_ZERO;}
    public static boolean compatible110100(int version) {return version >= ELEVEN_ONE;}
    public static boolean compatible120000(int version) {return version >= TWELVE_ZERO;}

}
