package com.aldadex.trading;

/**
 * Build constants (what the Android build would generate).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
