/*
 * Assembles the main settings list as titled categories in a fixed order: general, reading,
 * publishers and hotspot sponsors, information, then debug. Each category is filled by a static
 * helper of another fragment. onCreateView builds the screen through the Settings activity's
 * preference manager, calls addCategories and binds the result to a ListView. addCategories is
 * final, while addReadingPreferences and addInformationPreferences are public and overridable, so
 * a subclass can change what goes into those two categories but not the order.
 */
package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;

public class SettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Settings activity = (Settings) getActivity();
		PreferenceScreen screen = activity.preferenceManager.createPreferenceScreen(getActivity());
		addCategories(screen);
		ListView view = new ListView(getActivity());
		screen.bind(view);

		return view;
	}

	protected final void addCategories(PreferenceScreen screen) {
		{
			PreferenceCategory category = new PreferenceCategory(getActivity());
			category.setTitle(R.string.general);
			// Each category is added to the screen before its rows are added, so the rows join a
			// group that is already in the screen's hierarchy.
			screen.addPreference(category);
			SettingsFragment2.addPreferences(getActivity(), category);
		}

		// Reading
		{
			PreferenceCategory category = new PreferenceCategory(getActivity());
			category.setTitle(R.string.reading);
			screen.addPreference(category);
			addReadingPreferences(category);
		}

		// Publishers
		if (!PressReaderApplication.instance.getAppConfig().isPublisherInfoHidden()) {
			{
				// The publishers and hotspot sponsors categories are both shown only when the app
				// config does not hide publisher info.
				PreferenceCategory category = new PreferenceCategory(getActivity());
				category.setTitle(R.string.for_publishers);
				screen.addPreference(category);
				PublishersFragment.addPublisherPreference(getActivity(), category);
			}
			{
				PreferenceCategory category = new PreferenceCategory(getActivity());
				category.setTitle(R.string.for_hotspotsponsors);
				screen.addPreference(category);
				HotSpotFragment.addHotSpotPreference(getActivity(), category);
			}
		}

		// Information
		{
			PreferenceCategory category = new PreferenceCategory(getActivity());
			category.setTitle(R.string.information);
			screen.addPreference(category);
			addInformationPreferences(category);
		}

		// The debug category shows if either the static debugMode flag or the saved debug
		// mode setting is on.
		if (GeneralSettingsFragment.debugMode || PressReaderApplication.instance.getSettings().isDebugMode()) {
			PreferenceCategory category = new PreferenceCategory(getActivity());
			category.setTitle("DEBUG MODE");
			screen.addPreference(category);
			// These are the same two rows that DebugFragment shows on its own screen.
			DebugFragment.addDebugPreferences(getActivity(), category);
		}
	}

	public void addReadingPreferences(PreferenceCategory category) {
		ReadingSettingsFragment.addReadingPreferences(getActivity(), category);
	}

	public void addInformationPreferences(PreferenceCategory category) {
		GeneralSettingsFragment.addFeedbackPreferences(getActivity(), category);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The main settings screen is logged with an empty section name.
		PressReaderApplication.instance.getAnalyticsTracker().logSectionScreen(getActivity(), "");
	}
}
