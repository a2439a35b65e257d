/*
 * Dismisses the dialog it is attached to when that dialog is cancelled, and keeps the
 * BaseDrawerActivity it was created with in activity.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;

/**
 * Cancel listener of the reset prompt; it only dismisses the dialog.
 */
final class ResetPromptCancelListener implements DialogInterface.OnCancelListener {
	final BaseDrawerActivity activity;

	ResetPromptCancelListener(BaseDrawerActivity baseDrawerActivity){
		this.activity = baseDrawerActivity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}
