/*
 * Fixed answers: caching is on and automatic download is off; the private constructor prevents
 * instances.
 */
package com.ixlerel.dev10047.app607832;

/**
 * Global cache settings. No screen offers them, so they are fixed.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
