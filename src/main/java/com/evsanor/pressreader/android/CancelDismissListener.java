/*
 * Button handler for drawer-activity dialogs that dismisses the dialog on any press, without
 * looking at which button fired.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnClickListener{
		final BaseDrawerActivity activity;

		CancelDismissListener(BaseDrawerActivity baseDrawerActivity){
			this.activity = baseDrawerActivity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	}
