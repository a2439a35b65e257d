/*
 * Declares two operations only; implementations decide how reporting starts and how the opt-out
 * applies.
 */
package com.evsanor.pressreader.android.core.analytics;

/**
 * Installs crash reporting at start-up and keeps the user's opt-out.
 */
public interface CrashReportService {
    void initCrashReporting();

    void setOptOut(boolean optout);
}
