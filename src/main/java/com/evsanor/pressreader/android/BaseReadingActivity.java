/*
 * Base for reading screens that times one reading session and feeds it into an analytics frame
 * batch. Subclasses supply the batch through createTracker, which onCreate calls, and set
 * readingEvent and startTime. While a reading is paused, pauseStart marks when the pause began,
 * and accumulatePauseTime folds that span into pausedTime. reportReadingSession turns the elapsed
 * time into a frame, and onDestroy reports the last session and then submits whatever frames are
 * left.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrame;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;

public abstract class BaseReadingActivity extends BaseDrawerActivity {
    protected ReadingFrame readingEvent;
    long startTime=0;
    private ReadingFrameBatch tracker;
    long pauseStart;
    private long pausedTime;
    protected abstract void setupViews();
    protected abstract ReadingFrameBatch createTracker();

    @Override
    protected void onDestroy(){
        reportReadingSession();
        if(tracker.getFrames().size()>0){
            PressReaderApplication.instance.getSubscriptionManager().submitEvent(tracker);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tracker is created before super.onCreate, so it is already in place while the
        // superclass's creation runs.
        tracker = createTracker();
        super.onCreate(savedInstanceState);
    }

    protected final void accumulatePauseTime() {
        if(pauseStart > 0){
            // Adding the span and then zeroing pauseStart means a second call without a new pause
            // adds nothing.
            pausedTime+= System.currentTimeMillis()-pauseStart;
            pauseStart = 0;
        }
    }

    protected final void reportReadingSession() {
        if(readingEvent!=null) {
            long actualReadingTime = System.currentTimeMillis() - startTime;
            readingEvent.setStartDate(ReadingFrameBatch.DATE_FORMAT.format(startTime));
            readingEvent.setDuration(String.valueOf(actualReadingTime));
            // Active time is the wall time minus the pauses, e.g. started 6000 ms ago with 1500 ms
            // paused gives duration 6000 and active 4500.
            readingEvent.setActiveTime(actualReadingTime - pausedTime);
            // When addFrame returns true, the batch is submitted at once and emptied, so its
            // frames are not sent again from onDestroy.
            if (tracker.addFrame(readingEvent)) {
                PressReaderApplication.instance.getSubscriptionManager().submitEvent(tracker);
                tracker.clear();
            }
            pauseStart = 0;
            pausedTime = 0;
        }
    }
}
