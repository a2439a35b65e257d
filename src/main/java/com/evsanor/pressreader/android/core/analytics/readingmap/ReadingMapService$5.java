package com.evsanor.pressreader.android.core.analytics.readingmap;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;
import com.evsanor.pressreader.android.core.analytics.readingmap2.ReadingMapStore;

final class ReadingMapService$5 extends TaskExecutor.Task {

    final ReadingMapService service;
    final ReadingFrameBatch batch;

    ReadingMapService$5(ReadingMapService readingmapservice, String s, ReadingFrameBatch batch) {
        super(s);
        this.service = readingmapservice;
        this.batch = batch;
    }

    @Override
    public final void run() {
        // Stores the batch for upload once a connection is available again; its time is stamped
        // only on upload.
        ReadingMapStore.insertEvent(batch.getKind(), batch.toJson());
    }
}
