/*
 * Implements the app's Tracker interface on top of a Google Analytics tracker, mapping reader
 * views to fixed screen paths and forwarding events and timings as hits. The tracker field is
 * package-private so CrashReporter can reuse it, and while it is null every method sends nothing.
 */
package com.evsanor.pressreader.android.core.analytics;

import com.google.android.gms.analytics.HitBuilders;

public final class GoogleAnalyticsTracker implements com.evsanor.pressreader.android.core.analytics.Tracker {

    com.google.android.gms.analytics.Tracker tracker;

    @Override
    public final void trackPageView() {
        trackScreen("/pressreader/read/page");
    }

    @Override
    public final void trackPageNumber(int page) {
            // trackPageNumber(5) records the screen "/pressreader/read/page/5".
            trackScreen("/pressreader/read/page/" + page);
    }

    @Override
    public final void trackTextView() {
        trackScreen("/pressreader/read/text");
    }

    @Override
    public final void trackArticleView() {
        trackScreen("/pressreader/read/text/article");
    }

    @Override
    public final void trackEvent(String category, String action, String label, int value) {
            // The int value is sent as the "&ev" field in decimal text, alongside the "&el" label.
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder(category, action)
                        .set("&el", label)
                        .set("&ev", Long.toString(value))
                        .build());
            }
    }

    @Override
    public final void trackScreen(String name) {
            if(tracker != null) {
                // The screen name is set on the tracker itself, so it stays in place for hits sent
                // after this screen view too.
                tracker.set("&cd", name);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
    }

    @Override
    public final void trackTiming(String category, String variable, long value, String label) {
            if (tracker != null) {
                tracker.send(new HitBuilders.TimingBuilder(category, variable, value)
                        .set("&utl", label)
                        .build());
            }
    }
}
