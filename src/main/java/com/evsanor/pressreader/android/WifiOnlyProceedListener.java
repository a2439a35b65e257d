/*
 * Confirm handler for the Wi-Fi-only prompt that saves the checkbox state as the Wi-Fi data
 * setting and then runs an optional follow-up action.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;

	final class WifiOnlyProceedListener implements DialogInterface.OnClickListener {
		final BaseDrawerActivity activity;
		final CheckBox checkbox;
		final Runnable callback;

		WifiOnlyProceedListener(BaseDrawerActivity baseDrawerActivity, CheckBox checkbox, Runnable runnable){
			this.activity = baseDrawerActivity;
			this.checkbox = checkbox;
			this.callback = runnable;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The comparison is made before saving, e.g. box checked with the setting off gives
			// true, so only a real change triggers the notify below.
			boolean updateWifiOnly = checkbox.isChecked() != PressReaderApplication.instance.getSettings().isDataAccessWifi();
			PressReaderApplication.instance.getSettings().setDataAccessWifi(checkbox.isChecked());
			if (updateWifiOnly) {
				// Tells observers of the library content URI to reload, since what they may fetch
				// depends on this setting.
				PressReaderApplication.instance.getContentResolver().notifyChange(LibraryProvider.CONTENT_URI, null);
			}

			if (callback != null) {
				// A failing callback is printed rather than thrown out of the dialog click.
				try {
					callback.run();
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}
	}
