/*
 * Small helpers for progress dialogs, alert dialogs, a themed dialog builder and a notification
 * that reopens the splash screen with a URI. The methods are independent and share only the
 * application instance.
 */
package com.evsanor.pressreader.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

public final class UiHelper {

    /**
     * Shows an indeterminate, non-cancelable dialog with an empty title.
     */
    public static ProgressDialog showProgress(Context context, CharSequence message) {
        return showProgressDialog(context, "", message, true, false);
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        try {
            return ProgressDialog.show(context, title, message, indeterminate, cancelable, null);
        } catch (Throwable e) {
            e.printStackTrace();
            // Fall back to an unshown dialog bound to the application context.
            return new ProgressDialog(PressReaderApplication.instance);
        }
    }

    /**
     * The OK button only dismisses; the caller must still show the dialog.
     */
    public final AlertDialog createAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        // Wraps the context in the light theme so dialogs built here use it whatever the caller's
        // theme.
        int dialog = R.style.Theme_Pressreader_Light;
        return new AlertDialog.Builder(new ContextThemeWrapper(context, dialog));
    }

    public static void showNotification(Context context, Uri uri, String title, String text) {
        // The splash intent carries the URI as VIEW data; CLEAR_TOP finishes activities above an
        // existing instance of the target.
        Intent intent = PressReaderApplication.instance.getSharedState().splashIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(uri);
        intent.setAction(Intent.ACTION_VIEW);
        // ONE_SHOT lets the pending intent be sent once; IMMUTABLE keeps senders from filling in
        // its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later this channel id must already be registered, or the notification
        // is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "com.evsanor.pressreader.android.channel")
                .setContentTitle(title)
                .setSmallIcon(R.drawable.launchicon);
        builder.setAutoCancel(true);
        // Auto-cancel removes the notification on tap; the fixed id below makes each new
        // notification replace the one shown before.
        builder.setContentText(text).setContentIntent(pendingIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(11031982, builder.build());
    }
}
