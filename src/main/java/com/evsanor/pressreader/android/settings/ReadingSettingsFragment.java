/*
 * Builds the reading settings screen as a list of preferences. Each starts from the app settings
 * object, and its listener writes every change straight back. onCreateView has the hosting
 * Settings activity create a screen, fills it through addReadingPreferences and binds it to a
 * ListView. The article-view and smart-translate entries appear only when the app config enables
 * smart flow. addPostponeSleepPreference adds the last entry, which picks a sleep-postpone value
 * from a single-choice dialog.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.resource.TranslationManager;
import com.evsanor.pressreader.android.view.PlaybackRatePreference;

public class ReadingSettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be the Settings activity, or the cast throws ClassCastException.
		PreferenceScreen preferenceScreen = ((Settings)getActivity()).preferenceManager.createPreferenceScreen(getActivity());
		
		addReadingPreferences(getActivity(), preferenceScreen);

		ListView listView = new ListView(getActivity());
		preferenceScreen.bind(listView);
		return listView;
	}
	
	public static void addReadingPreferences(final FragmentActivity activity, PreferenceGroup preferenceGroup) {
		// One TranslationManager serves the initial summary, the language dialog and the dismiss
		// listener, so all three see the same translation state.
		final TranslationManager translateManager = new TranslationManager();
		
		CheckBoxPreference smartZoom = new CheckBoxPreference(activity);
		smartZoom.setTitle(R.string.smart_zoom);
		smartZoom.setSummary(R.string.smart_zoom_description);
		// The checkbox starts from the stored value. Its listener writes the new value back and
		// returns true, so the checkbox also shows the change; the other checkboxes below follow
		// the same pattern.
		smartZoom.setChecked(PressReaderApplication.instance.getSettings().isSmartZoom());
		smartZoom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        @Override
		        public boolean onPreferenceChange(Preference pref, Object newValue) {
		        	// A CheckBoxPreference passes its new value as a Boolean, which this cast
		        	// unboxes.
		        	boolean val = (boolean)newValue;
		        	PressReaderApplication.instance.getSettings().setSmartZoom(val);
		            return true;
		        }
		    });
		preferenceGroup.addPreference(smartZoom);
		
		 // Without smart flow in the app config, neither the article-view entry nor the
		 // smart-translate entry is added.
		 if (PressReaderApplication.instance.getAppConfig().isSmartFlowEnabled()) {
			 CheckBoxPreference articleView = new CheckBoxPreference(activity);
			 articleView.setTitle(R.string.new_article_view);
			 articleView.setSummary(R.string.new_article_view_description);
			 articleView.setChecked(PressReaderApplication.instance.getSettings().isNewArticleView());
			 articleView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				 @Override
				 public boolean onPreferenceChange(Preference pref, Object newValue) {
					 boolean val = (boolean) newValue;
					 PressReaderApplication.instance.getSettings().setNewArticleView(val);
					 return true;
				 }
			 });
			 // smartTranslatePreference is set up below and added after its click listener.
			 preferenceGroup.addPreference(articleView);
			 
			 final Preference smartTranslatePreference = new Preference(activity);
			 smartTranslatePreference.setTitle(activity.getString(R.string.btn_text_smart) + " " + activity.getString(R.string.autotranslate));
			 // The summary names the current translation language, or shows the off text when
			 // translation is disabled.
			 if (translateManager.isEnabled()) {
				 smartTranslatePreference.setSummary(translateManager.getCurrentLanguage().name);
			 } else {
				 smartTranslatePreference.setSummary(R.string.off);
			 }
			 smartTranslatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				 @Override
				 public boolean onPreferenceClick(Preference pref) {
					 LanguageDialog dlg = new LanguageDialog(activity, translateManager);
					 // The dialog can change the language or switch translation off, so the
					 // summary is recomputed by the same rule when the dialog closes.
					 dlg.dismissListener = new LanguageDialog.DismissListener() {
						 @Override
						 public void onDismiss(DialogInterface dialog) {
							 if (translateManager.isEnabled()) {
								 smartTranslatePreference.setSummary(translateManager.getCurrentLanguage().name);
							 } else {
								 smartTranslatePreference.setSummary(R.string.off);
							 }
						 }
					 };
					 dlg.show();
					 return true;
				 }
			 });
			 preferenceGroup.addPreference(smartTranslatePreference);
		 }
		 
		 CheckBoxPreference localTts = new CheckBoxPreference(activity);
		 localTts.setTitle(R.string.pref_use_tts);
		 localTts.setSummary(R.string.pref_use_tts_summary);
		 localTts.setChecked(PressReaderApplication.instance.getSettings().isUseLocalTts());
		 localTts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			 @Override
			 public boolean onPreferenceChange(Preference pref, Object newValue) {
				 boolean val = (boolean)newValue;
				 PressReaderApplication.instance.getSettings().setUseLocalTts(val);
				 return true;
			 }
		 });
		 preferenceGroup.addPreference(localTts);
				
		 // Only the title, summary and dialog message are set; no change listener is attached
		 // here, unlike the checkboxes.
		 PlaybackRatePreference ttsRate = new PlaybackRatePreference(activity);
		 ttsRate.setTitle(R.string.tts_playback_rate);
		 ttsRate.setSummary(R.string.tts_playback_rate_summary);
		 ttsRate.setDialogMessage(R.string.tts_playback_rate);
		 preferenceGroup.addPreference(ttsRate);
		
		 CheckBoxPreference singleTap = new CheckBoxPreference(activity);
		 singleTap.setTitle(R.string.full_sreen_setting);
		 singleTap.setSummary(R.string.full_sreen_setting_description);
		 singleTap.setChecked(PressReaderApplication.instance.getSettings().isSingleTapZoom());
		 singleTap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			    @Override
			    public boolean onPreferenceChange(Preference pref, Object newValue) {
			    	boolean val = (boolean)newValue;
			    	PressReaderApplication.instance.getSettings().setSingleTapZoom(val);
			        return true;
			    }
			});
		 preferenceGroup.addPreference(singleTap);
		 
		 CheckBoxPreference showHighlightsFullscreen = new CheckBoxPreference(activity);
		 showHighlightsFullscreen.setTitle(R.string.show_highlights_full_screen);
		 showHighlightsFullscreen.setSummary(R.string.show_highlights_full_screen_description);
		 // The initial state is read from a field, while the listener writes through
		 // setShowHighlightFullScreen.
		 showHighlightsFullscreen.setChecked(PressReaderApplication.instance.getSettings().showHighlightFullScreen);
		 showHighlightsFullscreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			    @Override
			    public boolean onPreferenceChange(Preference pref, Object newValue) {
			    	boolean val = (boolean)newValue;
			    	PressReaderApplication.instance.getSettings().setShowHighlightFullScreen(val);
			        return true;
			    }
			});
		 preferenceGroup.addPreference(showHighlightsFullscreen);
		 
		 // Called last, so the sleep entry ends the list.
		 addPostponeSleepPreference(activity, preferenceGroup);
	}
	
	/**
	 * Static and given the activity that will own the dialog, so any preference group can get this
	 * entry.
	 */
	protected static void addPostponeSleepPreference(final Activity activity, PreferenceGroup preferenceGroup) {
		
		// Sleep mode
		final Preference postponeSleepPreference = new Preference(activity);
		postponeSleepPreference.setTitle(R.string.postpone_sleep);
		// A custom row layout is used here, unlike the other entries.
		postponeSleepPreference.setLayoutResource(R.layout.preference);
		
		PressReaderApplication.instance.getSettings();
		CharSequence[] labels = AppPreferences.getPostponeSleepLabels();
		PressReaderApplication.instance.getSettings();
		// The summary is the label at the stored value's index, so the labels array must have an
		// entry there; appending "" turns the CharSequence into a String.
		postponeSleepPreference.setSummary(labels[AppPreferences.getPostponeSleepIndex()] + "");
		postponeSleepPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference clickedPreference) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.postpone_sleep);
				PressReaderApplication.instance.getSettings();
				CharSequence[] labels = AppPreferences.getPostponeSleepLabels();
				PressReaderApplication.instance.getSettings();
				// Labels are read again on every click, and the current stored value is
				// preselected.
				builder.setSingleChoiceItems(labels, AppPreferences.getPostponeSleepIndex(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which indexes postponeSleepValues, so that array must line up with the
						// labels. The summary is then taken from the index of the stored value
						// rather than from which. Picking the third label stores
						// postponeSleepValues[2].
						PressReaderApplication.instance.getSettings().setPostponeSleep(AppPreferences.postponeSleepValues[which]);
						PressReaderApplication.instance.getSettings();
						CharSequence[] labels = AppPreferences.getPostponeSleepLabels();
						PressReaderApplication.instance.getSettings();
						clickedPreference.setSummary(labels[AppPreferences.getPostponeSleepIndex()] + "");
					}
				});
				// Cancel only closes the dialog, and the setting stays unchanged.
				builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				return true;
			}
		});
		preferenceGroup.addPreference(postponeSleepPreference);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Logs the "Reading" screen to analytics on each attach.
		PressReaderApplication.instance.getAnalyticsTracker().logSectionScreen(getActivity(), "Reading");
	}

}
