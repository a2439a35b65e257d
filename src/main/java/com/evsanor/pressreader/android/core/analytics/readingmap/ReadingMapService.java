/*
 * Delivers reading-frame reports to the ReadArticles/Add web endpoint, holding them in
 * ReadingMapStore while the device is offline. Batches go through submitEvent, which queues either
 * a send task or a store task on the application's common queue; raw text-view traces go through
 * addFrames and sendFrames, which run their tasks directly on the caller's thread.
 * UploadStoredEventsTask drains the store later, rebuilding each stored row into a payload. Every
 * network path ends in postReadArticles, whose boolean result the tasks here discard.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrame;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;
import com.evsanor.pressreader.android.core.analytics.readingmap2.ReadingMapStore;
import com.evsanor.pressreader.android.core.resource.OnlineResource;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import javax.net.ssl.HttpsURLConnection;

public final class ReadingMapService {

    private static final String TAG = "ReadingMapService";

    // Sends the batch right away when online, otherwise stores it for a later upload.
    public final void submitEvent(final ReadingFrameBatch batch) {
        // Invalid batches are neither sent nor stored; in debug mode their payload is logged as a
        // warning.
        if (batch.allFramesValid()) {
            // Connectivity is checked once here; SendBatchTask does not check it again before
            // posting.
            if (NetworkUtils.isConnected()) {
                PressReaderApplication.instance.getCommonQueue().submit(
                        new SendBatchTask(this, TAG, batch));
            } else {
                PressReaderApplication.instance.getCommonQueue().submit(new StoreBatchTask(this, TAG, batch));
            }
        } else {
            if (PressReaderApplication.instance.getSettings().isDebugMode()) {
                Log.w(TAG, "Not valid " + batch.toPayload());
            }
        }
    }

    /**
     * Stores frames that the text view reported while offline, for a later upload.
     */
    public final void addFrames(final String trace) {
        // Runs StoreFramesTask synchronously rather than on the common queue, so the database
        // insert blocks the caller.
        new StoreFramesTask(this, TAG, trace).run();
    }

    /**
     * The frames of a text-view report; none when it can't be read.
     */
    public final List<ReadingFrame> getFrames(final String trace) {
        try {
            // A trace that fails to parse yields an empty, modifiable list instead of an
            // exception.
            return ReadingFrame.fromJson(trace);
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<ReadingFrame>();
        }
    }

    public final void sendFrames(final String payload) {
        // The HTTP request runs on the calling thread and can block it for up to the connect and
        // read timeouts.
        new SendPayloadTask(this, TAG, payload).run();
    }

    /**
     * Returns true only when the server answers 204; an empty payload, no default service, no auth
     * token, no URL, any other status or any I/O error gives false.
     */
    static boolean postReadArticles(String payload) {
        if (TextUtils.isEmpty(payload))
            return false;
        Service service = ServiceRegistry.getDefault();
        if (service == null)
            return false;

        String authToken = WebServiceApi.getAuthToken(service);
        if (TextUtils.isEmpty(authToken))
            return false;

        String url = OnlineResource.onlineView.getUrlWithToken(service, authToken, "ReadArticles/Add");
        if (TextUtils.isEmpty(url))
            return false;

        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        try {
            URL requestUrl = new URL(url);
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) requestUrl.openConnection();
            } else {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=\"utf-8\"");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
            // Connecting and reading may each wait up to 30 seconds (30 * 1000 ms).
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            // setRequestProperty replaces the earlier Content-Type, so the request goes out as
            // plain application/json without the charset parameter; the body is still written as
            // UTF-8 below.
            connection.setRequestProperty("Content-Type", "application/json");
            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            if (PressReaderApplication.instance.getSettings().isDebugMode()) {
                AppLogger.instance.debug(TAG, url + " \n " + payload);
            }
            writer.write(payload);
            // Closing the writer finishes the request body before getResponseCode reads the reply;
            // the second close in finally then has no effect.
            writer.close();

            int responseCode = connection.getResponseCode();
            return responseCode == 204;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * ArrayList that starts with exactly one element, the given name.
     */
    public static final class SingleNameList extends ArrayList<String> {

        final ReadingMapService service;

        public SingleNameList(ReadingMapService outerthis, String name) {
            this.service = outerthis;
            add(name);
        }
    }

    public static final class UploadStoredEventsTask extends TaskExecutor.Task {

        final ReadingMapService service;

        public UploadStoredEventsTask(ReadingMapService outerthis, String s) {
            super(s);
            this.service = outerthis;
        }

        // Uploads all stored events, then clears the store.
        @Override
        public final void run() {
            // A null cursor means there is nothing to read, and the store is then left untouched.
            Cursor cursor = ReadingMapStore.queryEvents();
            if(cursor != null) {
                int typeIndex = cursor.getColumnIndex("type");
                int msgIndex = cursor.getColumnIndex("message");
                // moveToNext advances before each row, so the loop starts at the first row and
                // stops after the last.
                do {
                    if(!cursor.moveToNext()) {
                        break;
                    }
                    try {
                        // The stored type column picks the batch kind and the stored message is
                        // the JSON array written by a store task; the payload is stamped with the
                        // time of upload, not of storage.
                        ReadingFrameBatch frames = ReadingFrameBatch.forKind(cursor.getInt(typeIndex));
                        frames.stampCurrentTime();
                        ReadingMapService.postReadArticles(frames.buildPayload(new JSONArray(cursor.getString(msgIndex))));
                    } catch(JSONException jsonexception) {
                        jsonexception.printStackTrace();
                    }
                } while(true);
                cursor.close();
                // Every stored event is removed once all rows are read, whatever each post
                // returned.
                ReadingMapStore.clearEvents();
            }
        }

    }

    static final class SendBatchTask extends TaskExecutor.Task {

        final ReadingMapService service;
        final ReadingFrameBatch batch;

        SendBatchTask(ReadingMapService readingmapservice, String s, ReadingFrameBatch batch) {
            super(s);
            this.service = readingmapservice;
            this.batch = batch;
        }

        @Override
        public final void run() {
            // Validity is checked again when the queued task runs, and the time is stamped just
            // before the payload is built.
            if (batch.allFramesValid()) {
                batch.stampCurrentTime();
                ReadingMapService.postReadArticles(batch.toPayload());
            }
        }
    }

    public static final class SendPayloadTask extends TaskExecutor.Task {

        final ReadingMapService service;
        final String payload;

        public SendPayloadTask(ReadingMapService readingmapservice, String s, String payload) {
            super(s);
            this.service = readingmapservice;
            this.payload = payload;
        }

        @Override
        public final void run() {
            ReadingMapService.postReadArticles(payload);
        }
    }

    static final class StoreBatchTask extends TaskExecutor.Task {

        final ReadingMapService service;
        final ReadingFrameBatch batch;

        StoreBatchTask(ReadingMapService readingmapservice, String s, ReadingFrameBatch batch) {
            super(s);
            this.service = readingmapservice;
            this.batch = batch;
        }

        @Override
        public final void run() {
            // Stores the batch's kind with its JSON so UploadStoredEventsTask can rebuild the
            // batch with ReadingFrameBatch.forKind.
            ReadingMapStore.insertEvent(batch.getKind(), batch.toJson());
        }
    }

    public static final class StoreFramesTask extends TaskExecutor.Task {

        final ReadingMapService service;
        final int kind;
        final String value;

        public StoreFramesTask(ReadingMapService readingmapservice, String s, String s1) {
            super(s);
            this.service = readingmapservice;
            this.value = s1;
            // Every trace stored through this task gets kind 3, the value later passed to
            // ReadingFrameBatch.forKind on upload.
            kind = 3;
        }

        @Override
        public final void run() {
            ReadingMapStore.insertEvent(kind, value);
        }
    }
}
