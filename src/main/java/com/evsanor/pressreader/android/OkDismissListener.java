package com.evsanor.pressreader.android;

import android.content.DialogInterface;

	/**
	 * OK button of the offline dialog; it only dismisses the dialog.
	 */
	final class OkDismissListener implements DialogInterface.OnClickListener{
		final BaseActivity2 activity;

		OkDismissListener(BaseActivity2 baseActivity2){
			this.activity = baseActivity2;
		}
		
		@Override
		public void onClick( DialogInterface dialog, int whichButton ){
			dialog.dismiss();
		}
	}
