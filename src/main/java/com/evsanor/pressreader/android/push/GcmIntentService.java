/*
 * Handles one push intent at a time on a worker thread. It unwraps an optional "aps" bundle, and
 * refreshes the library when a content-available or do-get-messages-only flag reads "1". Then, for
 * GCM message type "gcm", it checks an optional "command" URI against the app scheme and the
 * feature settings, and posts a notification with the payload's title and text. Every path ends in
 * the finally block, which releases the wake lock that GcmBroadcastReceiver took.
 */
package com.evsanor.pressreader.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.UiHelper;

public class GcmIntentService extends IntentService {

    /**
     * IntentService needs a no-argument constructor; the string names its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // GcmBroadcastReceiver starts this service as a foreground service from API 26 on, so it
        // must enter the foreground; the notification goes when the service stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification uses id 102 on the app channel and sets only the system sync icon,
            // with no title or text.
            startForeground(102, new NotificationCompat.Builder(this, "com.evsanor.pressreader.android.channel")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // command and uri stay null unless a "gcm" message carries a command, and a null uri is
        // passed on to showNotification.
        String command = null;
        Bundle extras = intent.getExtras();
        Uri uri = null;
        // From here on, extras is the inner "aps" bundle; getBundle yields null when "aps" holds
        // something else, and both blocks below are then skipped.
        if (extras != null && extras.containsKey("aps")) {
            extras = extras.getBundle("aps");
        }
        try {
            if (extras != null && !extras.isEmpty()) {
                Object content = null;
                // "do-get-messages-only" is read only when "content-available" is absent, and
                // toString lets an int 1 or a string "1" trigger the refresh.
                if (extras.containsKey("content-available")) {
                    content = extras.get("content-available");
                } else if (extras.containsKey("do-get-messages-only")) {
                    content = extras.get("do-get-messages-only");
                }
                if (content != null && "1".equals(content.toString())) {
                    PressReaderApplication.instance.getMyLibrary().refresh();
                }
                // do-get-messages-only makes the push silent: after the optional refresh nothing
                // more runs, even when its value is not "1".
                if (extras.containsKey("do-get-messages-only")) {
                    return;
                }
            }

            com.google.android.gms.gcm.GoogleCloudMessaging gcm = null;
            // Throwable is caught, so any failure to get the messaging client ends handling
            // without a notification.
            try {
                gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (gcm == null) {
                return;
            }
            if (extras != null && !extras.isEmpty()) {
                // Only the "gcm" message type can show a notification; other types go straight to
                // the finally block.
                String messageType = gcm.getMessageType(intent);
                if ("gcm".equals(messageType)) {
                    command = extras.getString("command");
                    if (!TextUtils.isEmpty(command)) {
                        try {
                            // Each check below either returns, which drops the notification, or
                            // falls through with uri kept for it; an exception is printed and the
                            // notification still goes ahead.
                            uri = Uri.parse(command);
                            if (!PressReaderApplication.instance.getString(R.string.scheme).equalsIgnoreCase(uri.getScheme()))
                                return;
                            String path = uri.getPath();
                            if (!TextUtils.isEmpty(path)) {
                                // Removing every slash makes "/opinion/" match "opinion".
                                path = path.replace("/", "");
                                if ("opinion".equalsIgnoreCase(path) || "opinion_trends".equalsIgnoreCase(path)) {
                                    if (!PressReaderApplication.instance.getAppConfig().opinionEnabled)
                                        return;    //open if opinion enabled in the settings
                                } else if ("hotspot_map".equalsIgnoreCase(path)) {
                                    if (!PressReaderApplication.instance.getAppConfig().hotspotHubEnabled)
                                        return;    //open if hotspots enabled
                                } else if ("sign-in".equalsIgnoreCase(path)) {
                                    if (PressReaderApplication.instance.getAppConfig().isOfflineMode())
                                        return;
                                } else if ("register-offline-server".equalsIgnoreCase(path)) {
                                    // Both conditions must hold: allow_change_server_url reads
                                    // "true" in any case, and the "server" query parameter is
                                    // non-empty.
                                    String serverUrl = uri.getQueryParameter("server");
                                    if (!"true".equalsIgnoreCase(PressReaderApplication.instance.getString(R.string.allow_change_server_url))) {
                                        return;
                                    } else if (TextUtils.isEmpty(serverUrl)) {
                                        return;
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    // A nested "alert" bundle replaces extras. If "alert" holds something other
                    // than a bundle, extras is kept as it is.
                    if (extras.containsKey("alert")) {
                        Bundle alert = extras.getBundle("alert");
                        if (alert != null) {
                            extras = alert;
                        }
                    }
                    // One of title or text is enough; only when both are empty is nothing shown.
                    String title = extras.getString("content_title");
                    String message = extras.getString("content_text");
                    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                        return;
                    }
                    PressReaderApplication.instance.getWidgetHelper();
                    UiHelper.showNotification(this, uri, title, message);
                }
            }
        } finally {
            // In finally, the wake lock from startWakefulService is released on every return and
            // on any exception.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
