package com.evsanor.pressreader.android.core.analytics.readingmap;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;

final class ReadingMapService$3 extends TaskExecutor.Task {

    final ReadingMapService service;
    final ReadingFrameBatch batch;

    ReadingMapService$3(ReadingMapService readingmapservice, String s, ReadingFrameBatch batch) {
        super(s);
        this.service = readingmapservice;
        this.batch = batch;
    }

    @Override
    public final void run() {
        // Validity is checked again on the worker thread before stamping and sending, since the
        // batch may have changed since submit.
        if (batch.allFramesValid()) {
            batch.stampCurrentTime();
            // The upload result is ignored; a failed send is not stored for a later retry.
            ReadingMapService.postReadArticles(batch.toPayload());
        }
    }
}
