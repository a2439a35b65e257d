/*
 * Builds the feedback and version entries, either on this fragment's own screen or inside another
 * group through the static addFeedbackPreferences. The feedback entry sends the user to the
 * configured feedback URL or, when none is set, to the log export flow. The version entry shows
 * the version name and code and counts taps; three taps close together flip the shared debug flag
 * and recreate the activity.
 */
package com.evsanor.pressreader.android.se.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.settings.GeneralSettingsFragment;

import java.util.ArrayList;

public final class FeedbackFragment extends GeneralSettingsFragment
{
  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    PreferenceScreen localPreferenceScreen = ((Settings)getActivity()).preferenceManager.createPreferenceScreen(getActivity());
    addFeedbackPreferences(getActivity(), localPreferenceScreen);
    ListView localListView = new ListView(getActivity());
    localPreferenceScreen.bind(localListView);
    return localListView;
  }

  public static void addFeedbackPreferences(final FragmentActivity activity, PreferenceGroup paramPreferenceGroup)
  {
    // Times of the latest taps on the version entry
    final ArrayList taps = new ArrayList();

    Preference localPreference = new Preference(activity);
    localPreference.setTitle(R.string.pref_feedback);
    localPreference.setLayoutResource(R.layout.preference);
    localPreference.setSummary(R.string.pref_feedback_summary);
    localPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public final boolean onPreferenceClick(Preference paramAnonymousPreference)
      {
        FeedbackFragment.openFeedbackLink(activity);
        return true;
      }
    });
    paramPreferenceGroup.addPreference(localPreference);

    localPreference = new Preference(activity);
    localPreference.setTitle(R.string.pref_version);
    localPreference.setLayoutResource(R.layout.preference);
    // The summary joins the application's version name and version code with a slash.
    localPreference.setSummary(PressReaderApplication.instance.appInfo.versionName + "/" + PressReaderApplication.instance.appInfo.versionCode);
    localPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public final boolean onPreferenceClick(Preference paramAnonymousPreference)
      {
        taps.add(Long.valueOf(System.currentTimeMillis()));
        // Only the three newest tap times are kept, with the oldest dropped first.
        while (taps.size() > 3) {
          taps.remove(0);
        }
        // Three quick taps toggle debug mode and rebuild the screen
        if ((taps.size() >= 3) && (Math.abs(((Long)taps.get(0)).longValue() - ((Long)taps.get(taps.size() - 1)).longValue()) * 1.0F / taps.size() <= 2000.0F))
        {
          // The test divides the span from oldest to newest tap by three and compares it with 2000
          // ms, so all three taps must fall within 6000 ms: taps at 0, 1500 and 4000 ms give about
          // 1333 and toggle, while taps at 0, 3000 and 7000 ms give about 2333 and do not.
          taps.clear();
          GeneralSettingsFragment.debugMode ^= true;
          // Disabling the entry stops further taps from counting before the activity is recreated.
          paramAnonymousPreference.setEnabled(false);
          activity.recreate();
        }
        // Returns false on every tap, whether or not debug mode was toggled.
        return false;
      }
    });
    paramPreferenceGroup.addPreference(localPreference);
  }

  /**
   * Opens the configured feedback URL in a viewer when one is set, and otherwise falls back to the
   * shared exportAndSendLogs flow.
   */
  public static void openFeedbackLink(FragmentActivity paramActivity)
  {
    // The cast expects this package's AppConfig, and ParseUtils.isBlank decides whether the URL
    // counts as set.
    String str = ((AppConfig)PressReaderApplication.instance.getAppConfig()).feedbackUrl;
    Intent localIntent;
    if (!ParseUtils.isBlank(str)) {
      localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setData(Uri.parse(str));
      paramActivity.startActivity(localIntent);
    } else {
      GeneralSettingsFragment.exportAndSendLogs(paramActivity);
    }
  }
}
