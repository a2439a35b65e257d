package com.evsanor.pressreader.android.core.analytics.readingmap;

import com.evsanor.pressreader.android.core.TaskExecutor;

public final class ReadingMapService$4 extends TaskExecutor.Task {

    final ReadingMapService service;
    final String payload;

    public ReadingMapService$4(ReadingMapService readingmapservice, String s, String payload) {
        super(s);
        this.service = readingmapservice;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Posts a ready-made payload once; failures are not retried or stored.
        ReadingMapService.postReadArticles(payload);
    }
}
