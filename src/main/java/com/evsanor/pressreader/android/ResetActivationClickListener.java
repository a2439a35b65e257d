/*
 * On a button press, closes the prompt, shows a blocking processing dialog over the activity, and
 * starts ResetActivationTask. The task reads the activity and the service back from this listener
 * and closes the progress dialog when it finishes.
 */
package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.core.Service;

final class ResetActivationClickListener implements DialogInterface.OnClickListener {
	final BaseDrawerActivity activity;
	final Service service;

	ResetActivationClickListener(BaseDrawerActivity baseDrawerActivity, Service service1){
		this.activity = baseDrawerActivity;
		this.service = service1;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		ProgressDialog progressdialog = ProgressDialog.show(activity, "", PressReaderApplication.instance.getText(R.string.dlg_processing));
		// The thread-pool executor lets the task run in parallel instead of queuing behind other
		// AsyncTasks on the serial default.
		new ResetActivationTask(this, progressdialog).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new Void[0] );
	}
}
