package com.maven.etc;

/**
 * Which store the build is for and whether it is the paid product.
 */
public class BuildConfig {
    /** 0 Google Play, 1 T store, 2 N store. */
    public static int IS_MARKET = 0;
    public static boolean IS_PRO = true;
}
