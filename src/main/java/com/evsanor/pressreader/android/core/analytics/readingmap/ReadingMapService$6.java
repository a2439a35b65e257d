package com.evsanor.pressreader.android.core.analytics.readingmap;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.analytics.readingmap2.ReadingMapStore;

public final class ReadingMapService$6 extends TaskExecutor.Task {

    final ReadingMapService service;
    final int kind;
    final String value;

    public ReadingMapService$6(ReadingMapService readingmapservice, String s, String s1) {
        super(s);
        this.service = readingmapservice;
        this.value = s1;
        // The kind is always 3, whatever the caller wants; the value is stored as given.
        kind = 3;
    }

    @Override
    public final void run() {
        ReadingMapStore.insertEvent(kind, value);
    }
}
