/*
 * Builds the account settings screen: a fresh preference screen from the hosting Settings
 * activity, an optional My account entry, then the categories added by the base SettingsFragment,
 * all bound to a new ListView that becomes the fragment's view. The two overrides fill the
 * information and reading categories through the static helpers of FeedbackFragment and
 * DisplayPreferencesFragment, so those entries match the standalone screens.
 */
package com.evsanor.pressreader.android.se.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.settings.SettingsFragment;

public final class AccountSettingsFragment extends SettingsFragment
{
  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    PreferenceScreen localPreferenceScreen = ((Settings)getActivity()).preferenceManager.createPreferenceScreen(getActivity());
    // The account category and entry appear only when the AppConfig says this is not the free app;
    // the cast expects the application config to be this package's AppConfig.
    if (!((AppConfig)PressReaderApplication.instance.getAppConfig()).isFreeApp) {
      PreferenceCategory localPreferenceCategory = new PreferenceCategory(getActivity());
      localPreferenceCategory.setTitle(R.string.my_account);
      localPreferenceScreen.addPreference(localPreferenceCategory);
      Preference localPreference = new Preference(getActivity());
      localPreference.setTitle(R.string.my_account);
      localPreference.setLayoutResource(R.layout.preference);
      localPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public final boolean onPreferenceClick(Preference paramAnonymousPreference)
        {
          // The account screen is opened from the intent built by the shared state's
          // accountIntent.
          getActivity().startActivity(PressReaderApplication.instance.getSharedState().accountIntent());
          return true;
        }
      });
      localPreferenceScreen.addPreference(localPreference);
    }
    addCategories(localPreferenceScreen);
    ListView localListView = new ListView(getActivity());
    localPreferenceScreen.bind(localListView);
    return localListView;
  }

  @Override
  public final void addInformationPreferences(PreferenceCategory paramPreferenceCategory)
  {
    FeedbackFragment.addFeedbackPreferences(getActivity(), paramPreferenceCategory);
  }

  @Override
  public final void addReadingPreferences(PreferenceCategory paramPreferenceCategory)
  {
    DisplayPreferencesFragment.addDisplayPreferences(getActivity(), paramPreferenceCategory);
  }
}
