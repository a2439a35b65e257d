/*
 * Lazily creates one Handler on the main looper, so any thread can post work to the UI thread; the
 * field stays null until initMainHandler is first called.
 */
package com.evsanor.pressreader.android.core;

import android.os.Handler;
import android.os.Looper;

public final class MainHandlerHolder {
    public static Handler mainHandler;

    public static void initMainHandler() {
        if (mainHandler != null) {
            return;
        }

        mainHandler = new Handler(Looper.getMainLooper());
    }
}
