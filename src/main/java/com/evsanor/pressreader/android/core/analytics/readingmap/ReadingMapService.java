package com.evsanor.pressreader.android.core.analytics.readingmap;

import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrame;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;
import com.evsanor.pressreader.android.core.resource.OnlineResource;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import javax.net.ssl.HttpsURLConnection;

public final class ReadingMapService {

    private static final String TAG = "ReadingMapService";

    // Sends the batch right away when online, otherwise stores it for a later upload.
    public final void submitEvent(final ReadingFrameBatch batch) {
        if (batch.allFramesValid()) {
            if (NetworkUtils.isConnected()) {
                PressReaderApplication.instance.getCommonQueue().submit(
                        new ReadingMapService$3(this, TAG, batch));
            } else {
                PressReaderApplication.instance.getCommonQueue().submit(new ReadingMapService$5(this, TAG, batch));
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
        new ReadingMapService$6(this, TAG, trace).run();
    }

    /**
     * The frames of a text-view report; none when it can't be read.
     */
    public final List<ReadingFrame> getFrames(final String trace) {
        try {
            return ReadingFrame.fromJson(trace);
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<ReadingFrame>();
        }
    }

    public final void sendFrames(final String payload) {
        new ReadingMapService$4(this, TAG, payload).run();
    }

    /**
     * Returns true only for a 204 reply. A missing service, auth token or URL, and any network
     * error all give false without retrying.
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
            // This Content-Type is replaced further down, so the request is sent as plain
            // "application/json".
            connection.setRequestProperty("Content-Type", "application/json; charset=\"utf-8\"");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
            // Both connect and read wait up to 30 seconds each.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            connection.setRequestProperty("Content-Type", "application/json");
            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            if (PressReaderApplication.instance.getSettings().isDebugMode()) {
                AppLogger.instance.debug(TAG, url + " \n " + payload);
            }
            writer.write(payload);
            // The body must be written and closed before getResponseCode sends the request and
            // reads the reply.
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
}
