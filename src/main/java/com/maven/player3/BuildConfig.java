package com.maven.player3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
