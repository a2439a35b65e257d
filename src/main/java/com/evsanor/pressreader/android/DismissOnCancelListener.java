package com.evsanor.pressreader.android;

import android.content.DialogInterface;

	/**
	 * Cancel listener of the sign-in prompt; it only dismisses the dialog.
	 */
	final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
		final BaseActivity2 activity;

		DismissOnCancelListener(BaseActivity2 baseActivity2){
			this.activity = baseActivity2;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	}
