/*
 * Installs a Google Analytics exception reporter as the process-wide uncaught-exception handler,
 * unless the user has opted out or the string resource disables it. initCrashReporting reads the
 * opt-out preference that setOptOut writes, so a change made through setOptOut only matters the
 * next time initCrashReporting runs.
 */
package com.evsanor.pressreader.android.core.analytics;

import com.google.android.gms.analytics.Tracker;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

public final class CrashReporter implements CrashReportService {

    private Tracker tracker;

    @Override
    public final void initCrashReporting() {
        if (!PressReaderApplication.instance.getSettings().getDefaultPrefs().getBoolean("GoogleAnalyticsCrashReportService.optout", false)) {
            boolean isEnabled = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.enable_google_analytics_crashreports));
            // The analytics tracker is taken from whatever getPaymentManager returns, and only
            // when that object is a GoogleAnalyticsTracker; otherwise no handler is installed.
            if (isEnabled && PressReaderApplication.instance.getPaymentManager() instanceof GoogleAnalyticsTracker) {
                tracker = ((GoogleAnalyticsTracker) PressReaderApplication.instance.getPaymentManager()).tracker;
                Thread.UncaughtExceptionHandler exceptionHandler;
                if (tracker != null) {
                    // The current default handler is passed in so that it still receives the
                    // exception after the report is sent.
                    exceptionHandler = new com.google.android.gms.analytics.ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), PressReaderApplication.instance);
                    Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
                }
            }
        }
    }

    @Override
    public final void setOptOut(boolean optout) {
        PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().putBoolean("GoogleAnalyticsCrashReportService.optout", optout).apply();
    }
}
