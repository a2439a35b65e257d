/*
 * Sets up a reading screen's window, reports its reading map as a reading frame, and keeps the
 * display on while the reader is active. prepareWindow runs setupViews, which requests the
 * overlaid action bar and, when the settings ask for it, full screen; setControlsVisible then
 * toggles that overlay. Each user interaction or resume stamps lastInteractionTime and calls
 * updateKeepAwake, which holds FLAG_KEEP_SCREEN_ON and reposts sleepCheck until the postpone-sleep
 * time has passed; onPause cancels the pending check. flushReadingMap moves readingMap into the
 * inherited session fields and reports it, and onDestroy calls it once more before the screen goes
 * away.
 */
package com.evsanor.pressreader.android;

import android.graphics.Rect;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrame;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;
import com.evsanor.pressreader.android.view.MenuListItem;
import com.evsanor.pressreader.android.view.ThemedPopup;

import java.util.List;

/**
 * Base of the reading screens: a window with bars over the content that show and hide, the
 * reading map of what is shown (recorded as reading frames by {@link BaseReadingActivity}), and a
 * screen kept awake for the "postpone sleep" time after the last interaction.
 */
public abstract class BaseReaderActivity extends BaseReadingActivity {
    /**
     * Reading map of the shown pages, set by the subclass; reported when it is a reading frame
     */
    protected Object readingMap;
    /**
     * Start time of the current reading map; flushReadingMap copies it into startTime before
     * reporting.
     */
    protected long readingMapStartTime;
    /**
     * Wall-clock milliseconds of the last touch or resume; updateKeepAwake measures idle time from
     * it.
     */
    protected long lastInteractionTime;

    /**
     * Posted on the decor view to run updateKeepAwake again when the remaining awake time runs
     * out, so the flag is cleared without any new interaction.
     */
    private final Runnable sleepCheck = new Runnable() {
        @Override
        public void run() {
            updateKeepAwake();
        }
    };

    protected abstract ReadingFrameBatch createReadingMapSource();

    /**
     * Final, so subclasses supply the tracker only through createReadingMapSource.
     */
    @Override
    protected final ReadingFrameBatch createTracker() {
        return createReadingMapSource();
    }

    /**
     * Prepares the window for reading; called after onCreate and before the content is set
     */
    protected final void prepareWindow() {
        setupViews();
    }

    /**
     * The bars go over the content, and in full screen the status bar is hidden
     */
    @Override
    protected void setupViews() {
        // Window features must be requested before any content view is installed, which is why
        // this runs from prepareWindow.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        if (PressReaderApplication.instance.getSettings().isFullScreenEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows or hides the action bar over the content, and pads the content by
     * {@link #computeContentPadding}
     */
    public void setControlsVisible(boolean visible) {
        setActionBarOverlay(visible);
    }

    @Override
    protected Rect computeContentInsets(boolean isOverlay) {
        return computeContentPadding(isOverlay);
    }

    /**
     * Padding that keeps the content clear of the bars when they are shown or hidden
     */
    protected Rect computeContentPadding(boolean shown) {
        // An empty Rect, meaning no padding, unless a subclass overrides it.
        return new Rect();
    }

    /**
     * Adds the screen's own setting items to the actions popup
     */
    protected void addSettingsItems(ThemedPopup popup, List<MenuListItem> items) {
    }

    /**
     * Screens that return true keep the display awake while they are read
     */
    protected boolean supportsReadingMode() {
        return false;
    }

    /**
     * Adds the data of what is shown now to the reading map
     */
    protected void saveReadingMap() {
    }

    /**
     * Reports the current reading map as a frame that started at readingMapStartTime, and drops it
     */
    protected final void flushReadingMap() {
        // Only a ReadingFrame is reported; a null map or any other type is simply dropped below.
        if (readingMap instanceof ReadingFrame) {
            readingEvent = (ReadingFrame) readingMap;
            startTime = readingMapStartTime;
            accumulatePauseTime();
            reportReadingSession();
        }
        // Both are cleared whether or not a frame was reported, so a second call reports nothing.
        readingEvent = null;
        readingMap = null;
    }

    /**
     * The time spent paused stays out of the active reading time
     */
    protected final void resumeReadingSession() {
        accumulatePauseTime();
        lastInteractionTime = System.currentTimeMillis();
        updateKeepAwake();
    }

    @Override
    protected void onPause() {
        // Marks where the pause began; resumeReadingSession runs accumulatePauseTime when reading
        // resumes.
        pauseStart = System.currentTimeMillis();
        // The pending check is removed so no keep-awake update runs while paused; the screen flag
        // stays as it is until the next update.
        getWindow().getDecorView().removeCallbacks(sleepCheck);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        flushReadingMap();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastInteractionTime = System.currentTimeMillis();
        updateKeepAwake();
    }

    final void updateKeepAwake() {
        long postponeSleep = PressReaderApplication.instance.getSettings().postponeSleep;
        long idle = System.currentTimeMillis() - lastInteractionTime;
        getWindow().getDecorView().removeCallbacks(sleepCheck);
        // Example: postponeSleep 60000 and idle 15000 keep the screen awake and post the check
        // 45000 ms later; by then idle is about 60000, awake turns false and the flag is cleared.
        boolean awake = supportsReadingMode() && postponeSleep > 0 && idle < postponeSleep;
        if (awake) {
            // Re-checks exactly when the remaining awake time has run out.
            getWindow().getDecorView().postDelayed(sleepCheck, postponeSleep - idle);
        }
        // The flag is changed only when it has to, as every change updates the window.
        boolean flagSet = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        if (awake && !flagSet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (!awake && flagSet) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
