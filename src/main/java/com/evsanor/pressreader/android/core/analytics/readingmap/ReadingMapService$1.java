package com.evsanor.pressreader.android.core.analytics.readingmap;

import java.util.ArrayList;

/**
 * A one-element list holding the given name; the service reference is kept but not used here.
 */
public final class ReadingMapService$1 extends ArrayList<String> {

    final ReadingMapService service;

    public ReadingMapService$1(ReadingMapService outerthis, String name) {
        this.service = outerthis;
        add(name);
    }
}
