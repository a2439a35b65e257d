package com.evsanor.pressreader.android.core.analytics.readingmap;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;
import com.evsanor.pressreader.android.core.analytics.readingmap2.ReadingMapStore;

import org.json.JSONArray;
import org.json.JSONException;

public final class ReadingMapService$2 extends TaskExecutor.Task {

    final ReadingMapService service;

    public ReadingMapService$2(ReadingMapService outerthis, String s) {
        super(s);
        this.service = outerthis;
    }

    // Uploads all stored events, then clears the store.
    @Override
    public final void run() {
        Cursor cursor = ReadingMapStore.queryEvents();
        if(cursor != null) {
            // If a column is missing its index is -1 and reading it fails.
            int typeIndex = cursor.getColumnIndex("type");
            int msgIndex = cursor.getColumnIndex("message");
            do {
                if(!cursor.moveToNext()) {
                    break;
                }
                try {
                    // Each stored row is rebuilt from its kind and saved JSON, then stamped with
                    // the upload time, not the original event time.
                    ReadingFrameBatch frames = ReadingFrameBatch.forKind(cursor.getInt(typeIndex));
                    frames.stampCurrentTime();
                    ReadingMapService.postReadArticles(frames.buildPayload(new JSONArray(cursor.getString(msgIndex))));
                } catch(JSONException jsonexception) {
                    jsonexception.printStackTrace();
                }
            } while(true);
            cursor.close();
            ReadingMapStore.clearEvents();
        }
    }

}
