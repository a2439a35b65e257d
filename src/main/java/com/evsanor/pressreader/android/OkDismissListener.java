/*
 * Button handler that dismisses its dialog on any press, whatever the button index, for dialogs of
 * the drawer activity.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;

	final class OkDismissListener implements DialogInterface.OnClickListener{
		final BaseDrawerActivity activity;

		OkDismissListener(BaseDrawerActivity baseDrawerActivity){
			this.activity = baseDrawerActivity;
		}
		
		@Override
		public void onClick( DialogInterface dialog, int whichButton ){
			dialog.dismiss();
		}
	}
