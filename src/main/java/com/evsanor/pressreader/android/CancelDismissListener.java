package com.evsanor.pressreader.android;

import android.content.DialogInterface;

/**
 * Cancel button of the reset prompt; it only dismisses the dialog.
 */
final class CancelDismissListener implements DialogInterface.OnClickListener{
		final BaseActivity2 activity;

		CancelDismissListener(BaseActivity2 baseActivity2){
			this.activity = baseActivity2;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	}
