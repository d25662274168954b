package com.maven.etc;

/**
 * The build's feature switches.
 */
public class AppConfig {
    /** The paid build: no ads and every screen open. */
    public static boolean isFullVersion = true;
    /** How a free build shows its ad: 0 adds the banner, other values hide the default image. */
    public static int adMode = 0;
    /** Whether the list screens open the new-function notice. */
    public static boolean newFunctionNoticeEnabled = true;
}
