/*
 * Runs commands that a trial web page sends as "call?" query strings, on the main thread, and
 * reports the outcome through a TrialListener. The listener can navigate to another page, signal
 * completion, or close the dialog. The hosting dialog supplies the listener and keeps the
 * cancelable flag in sync with its own settings. The "remindMe" command registers this object for
 * connectivity changes and finishes the activity. When the network returns, the object unregisters
 * itself and posts a notification that reopens the splash screen.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.SocketServer;

import java.util.Hashtable;

public final class TrialDialogController implements NetworkUtils.ConnectivityListener {

    public interface TrialListener {
        void onNavigate(String relativePath);

        void onCompleted();
        void onClose();
    }
    /**
     * When true, WebViewDialog hands every non-empty link the page navigates to over to an
     * external ACTION_VIEW activity.
     */
    public boolean externalLinksEnabled;
    /**
     * When false, the page's closeDialog command is dropped without firing any callback.
     */
    public boolean cancelable = true;
    final Activity activity;
    /**
     * Assigned by WebViewDialog and left null otherwise, so every use checks for null first.
     */
    TrialListener listener;

    public TrialDialogController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only forwards the path; the listener pushes it onto history and loads it. Without a
     * listener, nothing happens.
     */
    public final void openPage(String relativePath) {
        if (this.listener != null){
            this.listener.onNavigate(relativePath);
        }
    }

    /**
     * Handles a "call?" request from the page; the command runs on the main thread.
     */
    public final void call(String params) {
        // Any string without "call?" is ignored. params must not be null, or contains throws.
        if (params.contains("call?")) {
            // Arguments are parsed on the calling thread, and only the command itself is posted to
            // the main handler.
            final Hashtable<String, String> args = SocketServer.parseQueryParams(params);
            // Makes sure the main handler exists before work is posted to it.
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing "cmd" leaves the other arguments in the table. A missing or empty
                    // command does nothing.
                    String cmd = args.remove("cmd");
                    if (!TextUtils.isEmpty(cmd)) {
                        boolean completed = false;
                        // activateFreeTrial and continueFreeTrial skip every branch and leave
                        // completed false, so they cause no action and no completion.
                        if (!cmd.equalsIgnoreCase("activateFreeTrial") && !cmd.equalsIgnoreCase("continueFreeTrial")) {
                            if (cmd.equalsIgnoreCase("authorize")) {
                                activity.startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
                                completed = true;
                            }
                            else if (cmd.equalsIgnoreCase("learnMore")) {
                                // learnMore leaves completed false, so the dialog stays open on
                                // the new page.
                                openPage(OnlineResource.dialogs.getLearnMoreFile().getAbsolutePath());
                            }
                            else {
                                if (cmd.equalsIgnoreCase("remindMe")) {
                                    // Registration here is what later triggers
                                    // onConnectivityChanged.
                                    NetworkUtils.addListener(TrialDialogController.this);
                                    activity.finish();
                                }
                                else if (cmd.equalsIgnoreCase("register")) {
                                    PressReaderApplication.instance.getPaymentManager().trackScreen("/trial/special_offer/join");
                                    Intent intent = PressReaderApplication.instance.getSharedState().registrationIntent();
                                    intent.putExtra("apply_discount_promocode", true);
                                    activity.startActivity(intent);
                                }
                                else if (cmd.equalsIgnoreCase("closeDialog")) {
                                    // Returning here skips both onClose and onCompleted.
                                    if (!cancelable) {
                                        return;
                                    }
                                    if (listener != null) {
                                        // onClose runs first, and then completed is also set, so
                                        // onCompleted follows it.
                                        listener.onClose();
                                    }
                                }
                                else if (cmd.equalsIgnoreCase("ok")) {
                                    activity.startActivity(PressReaderApplication.instance.getSharedState().localStoreIntent());
                                    activity.finish();
                                }
                                // Every command that reaches this else branch counts as completed,
                                // including names that match nothing.
                                completed = true;
                            }
                        }
                        if (completed && listener != null) {
                            listener.onCompleted();
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void onConnectivityChanged(boolean isConnected) {
        // Only a change to connected has an effect. Removing the listener first means each
        // registration produces at most one notification.
        if (isConnected) {
            NetworkUtils.removeListener(this);

            Context context = PressReaderApplication.instance;
            String title = context.getString(R.string.app_name);
            String msg = context.getString(R.string.start_your_pressreader_trial, context.getString(R.string.app_name));

            Intent mainIntent = PressReaderApplication.instance.getSharedState().splashIntent();
            // These flags bring an existing splash activity to the front instead of stacking a new
            // one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(PressReaderApplication.instance.getApplicationContext(), 0, mainIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(PressReaderApplication.instance)
                    .setContentTitle(title).setContentText(msg).setSmallIcon(R.drawable.launchicon);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setOnlyAlertOnce(true);

            NotificationManager notificationManager = (NotificationManager) PressReaderApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id means a later notification replaces an earlier one.
            notificationManager.notify(500, builder.build());
        }
    }
}
