package com.evsanor.pressreader.android;

import android.content.DialogInterface;

/**
 * Cancel listener of the reset prompt; it only dismisses the dialog.
 */
final class DismissOnCancelListener2 implements DialogInterface.OnCancelListener {
	final BaseDrawerActivity activity;

	DismissOnCancelListener2(BaseDrawerActivity baseDrawerActivity){
		this.activity = baseDrawerActivity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}
