/*
 * Computes the level once, when the class is first used, and keeps it in a constant, so later
 * changes are not seen.
 */
package com.evsanor.pressreader.android.core.config;

/**
 * The device's performance class, from its processor count and the memory the app may use:
 * 1 (slow) to 4 (fast). Features that draw a lot (SmartFlow, search, news feed) need 3 or more.
 */
public final class DeviceInfo {
    public static final int performanceLevel = computePerformanceLevel();

    private DeviceInfo() {
    }

    /**
     * Tests from the top level down; e.g. 2 cores with 192 MB get 3, and 8 cores with 96 MB get 2.
     */
    private static int computePerformanceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        long memoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        if (cores >= 4 && memoryMb >= 256) {
            return 4;
        }
        if (cores >= 2 && memoryMb >= 128) {
            return 3;
        }
        if (cores >= 2 && memoryMb >= 64) {
            return 2;
        }
        return 1;
    }
}
