/*
 * Customizes the settings screen. It logs a settings view on create and supplies its own menu
 * adapter and account header. It maps menu clicks to fragments, shifting positions so the same
 * cases hold whatever rows the app shows.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.se.settings.AccountSettingsFragment;
import com.evsanor.pressreader.android.se.settings.DisplayPreferencesFragment;
import com.evsanor.pressreader.android.se.settings.FeedbackFragment;
import com.evsanor.pressreader.android.settings.DebugFragment;
import com.evsanor.pressreader.android.settings.SettingsFragment;
import com.evsanor.pressreader.android.settings.SettingsFragment2;
import com.evsanor.pressreader.android.settings.SettingsMenuFragment;

public class Settings extends com.evsanor.pressreader.android.Settings {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsTracker.getInstance().trackView("name", "settings");
	}

	@Override
	public final void onItemClick(ListView view, int position) {
		Fragment fragment = null;
		int title = R.string.main_settings;
		// Its isFreeApp and pressPlusEnabled flags decide the position shift below.
		final AppConfig appConfig = (AppConfig) GApp.instance.getAppConfig();

		// Only apps that are neither free nor press-plus have the publications row at the top, so
		// the other apps' positions are shifted by one to keep cases 1–5 pointing at the same entries.
		position += !appConfig.isFreeApp && !appConfig.pressPlusEnabled ? 0 : 1;
		// For example, in a free app a click at position 1 becomes 2 and opens SettingsFragment2
		// under the general title.
		switch (position) {
		case 1:
			// Case 1 opens the local store activity and leaves fragment null, so showFragment
			// below gets null with the main settings title.
			startActivity(GApp.instance.getSharedState().localStoreIntent());
			view.performItemClick(view, 1, 0);
			break;
		case 2:
			fragment = new SettingsFragment2();
			title = R.string.general;
			break;
		case 3:
			fragment = new DisplayPreferencesFragment();
			title = R.string.reading;
			break;
		case 4:
			fragment = new FeedbackFragment();
			title = R.string.general_information;
			break;
		case 5:
			// The debug fragment keeps the default main_settings title.
			fragment = new DebugFragment();
			break;
		}

		// Positions that match no case, such as 0 or 6, also reach here with a null fragment and
		// the main settings title.
		showFragment(fragment, title);
	}

	@Override
	protected final SettingsMenuFragment createSettingsModel() {
		// SettingsListAdapter supplies the menu rows whose order the position cases above rely on.
		return new SettingsListAdapter();
	}

	@Override
	protected final SettingsFragment createHeaderFragment() {
		return new AccountSettingsFragment();
	}
}
