// Stand-in for the comScore Analytics SDK: it takes the configuration and events the app gives it and
// sends nothing.
package com.comscore;

import android.content.Context;

import java.util.Map;

public final class Analytics {
    private static final Configuration configuration = new Configuration();

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
    }

    /** Takes a view event and sends nothing. */
    public static void notifyViewEvent(Map<String, String> labels) {
    }

    /** Takes a hidden event and sends nothing. */
    public static void notifyHiddenEvent(Map<String, String> labels) {
    }
}
