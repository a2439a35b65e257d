/*
 * Makes one call to a named web service method over HTTP and returns the reply parsed as JSON.
 * executeSync builds the URL from the service's auth token plus optional extra query text, then
 * sends a GET, or a POST with a JSON body. It returns the parsed element or null, and reports
 * failures through lastError instead of throwing. fetchAsync wraps that call in an Observable that
 * runs on the io scheduler and turns lastError into onError. lastError is a shared field, so one
 * instance should not run overlapping calls.
 */
package com.evsanor.pressreader.android.core.xml.json;

import android.net.TrafficStats;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public final class JsonWebRequest {

    public final String methodName;
    /**
     * When set, the request becomes a POST, and this field takes precedence over stringBody.
     */
    public JsonElement jsonBody;
    public String stringBody;
    /**
     * Appended to the URL as query text, with a leading "&" added when it has none.
     */
    public String extraParams;
    /**
     * Reset to null once a URL is built and set again on any later failure; the early exits for no
     * network or a missing token set it before returning.
     */
    public Exception lastError;
    private boolean headersSent;

    public JsonWebRequest(String methodName) {

        this.methodName = methodName;
    }

    public final Observable<JsonElement> fetchAsync(final Service service) {
        // The request runs once per subscription on an io thread, and a null result with no error
        // is emitted as a null item.
        return Observable.create((Subscriber<? super JsonElement> s) -> {
            JsonElement elm = executeSync(service);
            // Nothing is emitted if the subscriber has already gone, even though the request has
            // still run.
            if (!s.isUnsubscribed()) {
                if (lastError != null) {
                    s.onError(lastError);
                } else {
                    s.onNext(elm);
                }

                s.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Performs blocking network I/O, so it must run off the Android main thread; every failure
     * path returns null.
     */
    @Deprecated
    public final JsonElement executeSync(final Service service) {
        HttpURLConnection urlConnection = null;

        // Tags this thread's sockets with the value 2 for TrafficStats accounting.
        TrafficStats.setThreadStatsTag(2);

        if (!NetworkUtils.isConnected()) {
            lastError = new IOException("No network connection");
            return null;
        }

        String onlineToken = WebServiceApi.getAuthToken(service);

        String urlStr = null;

        // An empty token leaves urlStr null, so the check below returns null with lastError set.
        if (TextUtils.isEmpty(onlineToken)) {
            lastError = new NullPointerException("Online token is null");
        } else {
            urlStr = OnlineResource.onlineView.getUrlWithToken(service, onlineToken, methodName);
            if (!TextUtils.isEmpty(urlStr)) {
                if (!TextUtils.isEmpty(extraParams)) {
                    // For example, extraParams "p=1" is appended as "&p=1", while "&p=1" is
                    // appended unchanged.
                    if (extraParams.startsWith("&")) {
                        urlStr += extraParams;
                    } else {
                        urlStr += "&" + extraParams;
                    }
                }
            }
        }

        // This returns before lastError is cleared, so an empty URL from getUrlWithToken leaves
        // lastError as it was.
        if (TextUtils.isEmpty(urlStr)) {
            return null;
        }

        URL url;

        lastError = null;

        try {
            url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Allows 5 seconds to connect and 60 seconds per read.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(60000);
            headersSent = false;

            if (!headersSent) {
                // The User-Agent carries the app code-base version, the Android release and the
                // device model.
                urlConnection.setRequestProperty("User-Agent", String.format("Newsstand/%s (Android; %s; %s)",
                        PressReaderApplication.instance.appInfo.codeBaseVersion,
                        android.os.Build.VERSION.RELEASE,
                        PressReaderApplication.instance.appInfo.model));

                // Either body switches the request to POST; the body is written and its stream
                // closed before the response code is requested.
                if (jsonBody == null && stringBody == null) {
                    urlConnection.setRequestMethod("GET");
                } else {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=\"utf-8\"");
                    OutputStream out = urlConnection.getOutputStream();

                    OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");

                    if (jsonBody != null) {
                        writer.write(jsonBody.toString());
                    } else {
                        writer.write(stringBody);
                    }
                    writer.close();
                    out.close();
                }
            }

            AppLogger.instance.verbose("JSON Web-Services", methodName + " [RQ]:\n" +
                    url + "\n" + (jsonBody != null ? jsonBody.toString() : stringBody));
            headersSent = true;

            // Sends the request if it has not been sent yet, and blocks until the status line
            // arrives.
            int response = urlConnection.getResponseCode();
            // Any 2xx status counts as success, and the whole body must be valid JSON or the parse
            // throws and is caught below.
            if (response >= 200 && response < 300) {

                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                try {
                    JsonParser parser = new JsonParser();
                    JsonElement rootNode = parser.parse(in);
                    AppLogger.instance.verbose("JSON Web-Services", methodName + " [RS]:\n " + response + " Content: " + rootNode.toString());
                    return rootNode;
                } finally {
                    FileUtils.closeQuietly(in);
                }

            } else {
                BufferedReader reader = null;
                try {
                    // The error body is read line by line and joined without newlines.
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    String content = sb.toString();

                    AppLogger.instance.verbose("JSON Web-Services", methodName + " [RS]: " + response + ": " + content);

                    // A JSON object body with a "Message" member supplies the error text, so
                    // {"Message":"Denied"} yields IOException("Denied"); any other body becomes
                    // the message as it is.
                    if (content.startsWith("{")) {
                        JsonParser parser = new JsonParser();
                        JsonElement rootNode = parser.parse(content);
                        if (rootNode.isJsonObject()) {
                            JsonObject root = rootNode.getAsJsonObject();
                            if (root.has("Message")) {
                                lastError = new IOException(root.get("Message").getAsString());
                                return null;
                            }
                        }
                    }

                    lastError = new IOException(content);

                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }

        } catch (Exception er) {
            er.printStackTrace();
            // Any exception, such as a bad URL, an I/O error or a JSON parse error, is kept as
            // lastError, and the method returns null.
            lastError = er;
        } finally {
            if (urlConnection != null) {
                // Disconnect runs on every path once the connection is opened, including the
                // successful return.
                urlConnection.disconnect();
            }
        }

        return null;
    }

}
