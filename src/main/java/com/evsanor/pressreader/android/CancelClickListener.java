/*
 * Dialog button handler that closes the dialog whichever button was pressed, ignoring the button
 * index it is given.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;

	final class CancelClickListener implements DialogInterface.OnClickListener {
		final BaseDrawerActivity activity;

		CancelClickListener(BaseDrawerActivity baseDrawerActivity){
			this.activity = baseDrawerActivity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	}
