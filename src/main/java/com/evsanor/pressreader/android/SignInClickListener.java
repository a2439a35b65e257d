/*
 * Button handler that closes its dialog and opens the application's authorization screen from the
 * drawer activity.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;
import android.content.Intent;

final class SignInClickListener implements DialogInterface.OnClickListener {
		final BaseDrawerActivity activity;

		SignInClickListener( BaseDrawerActivity baseDrawerActivity ){
			this.activity = baseDrawerActivity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The intent is built by the application's shared state; the same arguments are passed
			// on every click.
			Intent dialogIntent = PressReaderApplication.instance.getSharedState().authorizationIntent(false, null);
			activity.startActivity(dialogIntent);
		}
	}
