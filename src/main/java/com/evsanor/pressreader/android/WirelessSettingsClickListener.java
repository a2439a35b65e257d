/*
 * Button handler that closes its dialog and opens the system wireless settings screen, letting the
 * user turn on a network from the drawer activity.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

	final class WirelessSettingsClickListener implements DialogInterface.OnClickListener{
		final BaseDrawerActivity activity;

		WirelessSettingsClickListener( BaseDrawerActivity baseDrawerActivity ){
			this.activity = baseDrawerActivity;
		}
		
		@Override
		public void onClick( DialogInterface dialog, int whichButton ){
			dialog.dismiss();
			Intent intent = new Intent( Settings.ACTION_WIRELESS_SETTINGS );
			activity.startActivity( intent );
		}
	}
