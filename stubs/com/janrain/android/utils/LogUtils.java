// Stand-in for the Janrain Engage library's log helper.
package com.janrain.android.utils;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    /** Logs a misuse of the library and throws it, so it is seen while developing. */
    public static void throwDebugException(RuntimeException e) {
        Log.e("JREngage", e.getMessage(), e);
        // Throws in every build, unlike the library's debug-only throw.
        throw e;
    }
}
