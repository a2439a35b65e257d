/*
 * Wraps a FirebaseAnalytics instance to log events and current-screen names; the public firebase
 * field must be assigned from outside before anything is recorded. logOrder and logSectionScreen
 * build a screen name and pass it to setCurrentScreen, while logLogin builds a parameter bundle
 * for logEvent.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evsanor.pressreader.android.core.catalog.Publication;

public final class FirebaseTracker {

    public FirebaseAnalytics firebase;

    public final void logOrder(Activity activity, Publication pub) {
        // For a catalogId of 42 the screen name is "Order 42".
        setCurrentScreen(activity, "Order " + pub.catalogId, "PR_Issue_Order");
    }

    public final void logSectionScreen(Activity activity, String screenTitle) {
        setCurrentScreen(activity, "Section - " + screenTitle, "PR_Settings");
    }

    public final void logLogin(String method) {
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.METHOD, method);
        logEvent(FirebaseAnalytics.Event.LOGIN, b);
    }

    /**
     * Events are dropped without error while firebase is null.
     */
    public final void logEvent(String eventName, Bundle bundle) {
        if (firebase != null) {
            firebase.logEvent(eventName, bundle);
        }
    }

    public final void setCurrentScreen(final Activity activity, final String screenName, final String activityName) {
        if (activity != null) {
            // The screen is set on the activity's UI thread, and firebase is read when the
            // Runnable runs, not when it is posted; a null activity records nothing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firebase.setCurrentScreen(activity, screenName, activityName);
                }
            });
        }
    }
}
