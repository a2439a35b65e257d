/*
 * Handler for a dialog being cancelled, such as by the back button, that then dismisses that
 * dialog.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;

	final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
		final BaseDrawerActivity activity;

		DismissOnCancelListener(BaseDrawerActivity baseDrawerActivity){
			this.activity = baseDrawerActivity;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	}
