/*
 * Supplies the Settings section menu. The row count and every label depend on two checks that are
 * re-read on each call: whether the publications row exists, and whether debug mode is on.
 */
package com.evsanor.pressreader.android.se;

import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.settings.GeneralSettingsFragment;
import com.evsanor.pressreader.android.settings.SettingsMenuFragment;

/**
 * Section menu of the edition's Settings: publications (not in free or press-plus apps), general,
 * reading, information, and the debug row when debug mode is on. The rows match
 * se.Settings.onItemClick, which shifts positions by one when the publications row is absent.
 */
public final class SettingsListAdapter extends SettingsMenuFragment {

	private static boolean hasPublicationsRow() {
		AppConfig appConfig = (AppConfig) GApp.instance.getAppConfig();
		// Either flag alone drops the publications row.
		return !appConfig.isFreeApp && !appConfig.pressPlusEnabled;
	}

	private static boolean isDebugShown() {
		// Either the stored setting or the fragment's static flag is enough to add the debug row.
		return GApp.instance.getSettings().isDebugMode() || GeneralSettingsFragment.debugMode;
	}

	@Override
	public final void setMenuItemLabel(int position, TextView titleView) {
		// The same numbering as se.Settings.onItemClick after its shift.
		position += hasPublicationsRow() ? 1 : 2;
		// Example: with the publications row, position 0 maps to 1 and shows the store title.
		// Without it, position 0 maps to 2, General. The debug row always lands on 5, the last
		// position.
		switch (position) {
		case 1:
			titleView.setText(R.string.local_store_title);
			break;
		case 2:
			titleView.setText(R.string.general);
			break;
		case 3:
			titleView.setText(R.string.reading);
			break;
		case 4:
			titleView.setText(R.string.general_information);
			break;
		case 5:
			titleView.setText("DEBUG MODE");
			break;
		}
	}

	/**
	 * The publications row opens another screen, so General is the row chosen at start.
	 */
	@Override
	public final void selectDefaultItem(ListView listView) {
		// Both positions point at the General row once the shift is applied.
		listView.performItemClick(listView, hasPublicationsRow() ? 1 : 0, 0);
	}

	@Override
	public final int getMenuItemCount() {
		// Four or three rows, plus one for debug. For example, a free app with debug on has 3 + 1
		// = 4 rows, positions 0..3.
		return (hasPublicationsRow() ? 4 : 3) + (isDebugShown() ? 1 : 0);
	}
}
