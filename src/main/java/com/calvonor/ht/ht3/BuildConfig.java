package com.calvonor.ht.ht3;

/**
 * Build constants that the Android build would generate; this build writes them here.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
