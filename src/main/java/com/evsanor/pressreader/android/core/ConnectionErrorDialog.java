/*
 * Runs a connectivity check as an action. When the network is up, or the activity is finishing, it
 * reports finish at once; otherwise it shows a retry dialog. Retry re-enters execute, so the check
 * repeats until the network returns or the user gives up. Cancelling the dialog, either with the
 * cancel button or by dismissing it, ends with notifyComplete rather than notifyFinish.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evsanor.pressreader.android.R;

public final class ConnectionErrorDialog
extends BaseActionBuilder
{
    public ConnectionErrorDialog(Activity activity)
    {
        super(activity);
    }

    @Override
    public final void execute()
    {
        // isConnected is false in offline mode, so offline mode reaches the dialog. A finishing
        // activity skips the dialog and reports finish even when there is no network.
        if (NetworkUtils.isConnected() || activity.isFinishing())
        {
            notifyFinish();
        }
        else
        {
            showRetryDialog();
        }
    }

    protected final void showRetryDialog()
    {
        // A mutable box is needed because anonymous listeners can only capture final locals. The
        // first of cancel, retry or the cancel button sets it, and any later callback from the
        // same dialog returns without acting.
        final Holder<Boolean> handled = new Holder(false);

        new AlertDialog.Builder(activity)
                .setMessage(title != null
                        ? title
                        : activity.getString(R.string.error_connection))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (handled.value)
                        {
                            return;
                        }

                        handled.value = true;
                        dialog.dismiss();

                        notifyComplete();
                    }
                })
                .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (handled.value)
                        {
                            return;
                        }

                        handled.value = true;
                        dialog.dismiss();
                        // Re-running execute checks the network again; if it is still down, a new
                        // dialog with its own fresh guard is shown.
                        execute();
                    }
                })
                .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (handled.value)
                        {
                            return;
                        }

                        handled.value = true;
                        dialog.dismiss();
                        notifyComplete();
                    }
                })
                .show();

        // show() returns without waiting for a choice, so onStop fires as soon as the dialog
        // appears, before any button is pressed.
        if (stopListener != null)
        {
            stopListener.onStop();
        }
    }
}
