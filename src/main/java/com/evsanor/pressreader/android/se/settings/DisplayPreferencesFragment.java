/*
 * Builds display and reading preferences: an optional new article view checkbox and automatic
 * translation entry, then text-to-speech, playback rate and full screen entries, and finally the
 * postpone sleep entry from the base class. addDisplayPreferences is static and takes any
 * PreferenceGroup, so the same entries can fill this fragment's own screen or a category in
 * AccountSettingsFragment. Each checkbox starts from the value in the application settings and
 * writes the new value back there when changed. The translation entry keeps its summary in step
 * with the TranslationManager created once per call.
 */
package com.evsanor.pressreader.android.se.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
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
import com.evsanor.pressreader.android.core.resource.TranslationManager;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.settings.LanguageDialog;
import com.evsanor.pressreader.android.settings.ReadingSettingsFragment;
import com.evsanor.pressreader.android.view.PlaybackRatePreference;

public final class DisplayPreferencesFragment extends ReadingSettingsFragment
{
  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // The screen comes from the hosting Settings activity's preference manager and is bound to a
    // new ListView that becomes the fragment's view.
    PreferenceScreen localPreferenceScreen = ((Settings)getActivity()).preferenceManager.createPreferenceScreen(getActivity());
    addDisplayPreferences(getActivity(), localPreferenceScreen);
    ListView localListView = new ListView(getActivity());
    localPreferenceScreen.bind(localListView);
    return localListView;
  }

  public static void addDisplayPreferences(final FragmentActivity activity, final PreferenceGroup paramPreferenceGroup)
  {
    // One manager is shared by the summary set below and by every dialog opened from the entry, so
    // a change made in the dialog is read back on dismiss.
    final TranslationManager translationManager = new TranslationManager();
    CheckBoxPreference localCheckBoxPreference = new CheckBoxPreference(activity);
    // The new article view and translation entries exist only when the app config reports smart
    // flow; otherwise the list starts with the text-to-speech entry.
    if (PressReaderApplication.instance.getAppConfig().isSmartFlow())
    {
      localCheckBoxPreference = new CheckBoxPreference(activity);
      localCheckBoxPreference.setTitle(R.string.new_article_view);
      localCheckBoxPreference.setLayoutResource(R.layout.preference);
      localCheckBoxPreference.setSummary(R.string.new_article_view_description);

      localCheckBoxPreference.setChecked(PressReaderApplication.instance.getSettings().isNewArticleView());
      localCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        @Override
        public final boolean onPreferenceChange(Preference paramAnonymousPreference, Object paramAnonymousObject)
        {
          // Returning true accepts the change, so the checkbox shows the new state once the
          // setting is saved.
          PressReaderApplication.instance.getSettings().setNewArticleView(((Boolean)paramAnonymousObject).booleanValue());
          return true;
        }
      });
      paramPreferenceGroup.addPreference(localCheckBoxPreference);

      final Preference localPreference = new Preference(activity);
      localPreference.setTitle(activity.getString(R.string.btn_text_smart) + " " + activity.getString(R.string.autotranslate));
      localPreference.setLayoutResource(R.layout.preference);
      // The summary is the current language name while translation is enabled, and the off string
      // otherwise.
      if (translationManager.isEnabled()) {
        localPreference.setSummary(translationManager.getCurrentLanguage().name);
      } else {
        localPreference.setSummary(R.string.off);
      }
      localPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public final boolean onPreferenceClick(final Preference paramAnonymousPreference)
        {
          LanguageDialog localLanguageDialog = new LanguageDialog(activity, translationManager);
          // On dismiss the summary is recomputed with the same rule as at creation, since the
          // dialog may have changed the language or turned translation off.
          localLanguageDialog.dismissListener = new LanguageDialog.DismissListener()
          {
            @Override
            public final void onDismiss(DialogInterface paramAnonymousDialogInterface)
            {
              if (translationManager.isEnabled())
                paramAnonymousPreference.setSummary(translationManager.getCurrentLanguage().name);
              else {
                paramAnonymousPreference.setSummary(R.string.off);
              }
            }
          };
          localLanguageDialog.show();
          return true;
        }
      });
      paramPreferenceGroup.addPreference(localPreference);
    }

    CheckBoxPreference localCheckBoxPreference1 = new CheckBoxPreference(activity);
    localCheckBoxPreference1.setTitle(R.string.pref_use_tts);
    localCheckBoxPreference1.setLayoutResource(R.layout.preference);
    localCheckBoxPreference1.setSummary(R.string.pref_use_tts_summary);

    // The checked state is read once, when the entries are built.
    localCheckBoxPreference1.setChecked(PressReaderApplication.instance.getSettings().isUseLocalTts());
    localCheckBoxPreference1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      @Override
      public final boolean onPreferenceChange(Preference paramAnonymousPreference, Object paramAnonymousObject)
      {
        PressReaderApplication.instance.getSettings().setUseLocalTts(((Boolean)paramAnonymousObject).booleanValue());
        return true;
      }
    });
    paramPreferenceGroup.addPreference(localCheckBoxPreference1);

    // The playback rate entry sets no listener here, and the same string serves as both its title
    // and its dialog message.
    PlaybackRatePreference localPlaybackRatePreference = new PlaybackRatePreference(activity);
    localPlaybackRatePreference.setTitle(R.string.tts_playback_rate);
    localPlaybackRatePreference.setLayoutResource(R.layout.preference);
    localPlaybackRatePreference.setSummary(R.string.tts_playback_rate_summary);
    localPlaybackRatePreference.setDialogMessage(R.string.tts_playback_rate);
    paramPreferenceGroup.addPreference(localPlaybackRatePreference);

    CheckBoxPreference localCheckBoxPreference2 = new CheckBoxPreference(activity);
    localCheckBoxPreference2.setTitle(R.string.full_sreen_setting);
    localCheckBoxPreference2.setLayoutResource(R.layout.preference);
    localCheckBoxPreference2.setSummary(R.string.full_sreen_setting_description);

    // Full screen follows the same read-once, write-on-change pattern as the speech checkbox.
    localCheckBoxPreference2.setChecked(PressReaderApplication.instance.getSettings().isFullScreenEnabled());
    localCheckBoxPreference2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      @Override
      public final boolean onPreferenceChange(Preference paramAnonymousPreference, Object paramAnonymousObject)
      {
        PressReaderApplication.instance.getSettings().setFullScreenEnabled(((Boolean)paramAnonymousObject).booleanValue());
        return true;
      }
    });
    paramPreferenceGroup.addPreference(localCheckBoxPreference2);

    // Added last, after full screen, through the inherited static helper, which takes the activity
    // as a plain Activity.
    addPostponeSleepPreference((Activity)activity, paramPreferenceGroup);
  }
}
