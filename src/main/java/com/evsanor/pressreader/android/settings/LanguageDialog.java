/*
 * Builds the auto-translate settings dialog over a TranslationManager. A checkbox writes "enabled"
 * to the preferences and shows or hides the language area. A spinner writes the chosen language's
 * iso to "name2iso" as soon as it changes. A list of languages with checkboxes marks ignored
 * languages: marks are loaded from the comma-separated "ignore_language" preference, kept in each
 * Language's selected flag, and passed to setIgnoredLanguages only when the dialog is dismissed,
 * after which the public dismissListener is notified.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.resource.TranslationManager;
import com.evsanor.pressreader.android.core.resource.TranslationManager.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LanguageDialog extends Dialog {

	/**
	 * Callers assign the dismissListener field instead of calling setOnDismissListener, because a
	 * Dialog holds one dismiss listener and replacing it would skip saving the ignored languages.
	 */
	public interface DismissListener extends OnDismissListener {
	}

	private final Context context;

	private final ViewGroup translateLayout;

	private final TranslationManager translateSettings;
	
	private final ListView listView;
	
	public LanguageDialog(Context context, TranslationManager translateSettings) {
		super(context);
		this.context = context;
		this.translateSettings = translateSettings;
		setTitle(R.string.autotranslate);

		View content = LayoutInflater.from(context).inflate(R.layout.translate_language, null);
		CheckBox chEnabled = (CheckBox) content.findViewById(R.id.chEnabled);
		translateLayout = (ViewGroup) content.findViewById(R.id.translateLayout);
		Spinner spLanguages = (Spinner) content.findViewById(R.id.spLanguages);
		listView = (ListView) content.findViewById(R.id.list);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		for (Language l : translateSettings.languages) {
			adapter.add(l.name);
		}
		spLanguages.setAdapter(adapter);
		// Starts the spinner on the stored current language, found by its position in the
		// languages list.
		spLanguages.setSelection(translateSettings.languages.indexOf(translateSettings.getCurrentLanguage()));
		spLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						translateSettings.prefs.edit().putString("name2iso", translateSettings.languages.get(position).iso).apply();
					}

					@Override
					public final void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
		
		chEnabled.setChecked(translateSettings.isEnabled());
		translateLayout.setVisibility(translateSettings.isEnabled() ? View.VISIBLE : View.GONE);
		
		chEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				translateSettings.prefs.edit().putBoolean("enabled", isChecked).apply(); 
				// Visibility follows the value just stored, not the checkbox state directly.
				translateLayout.setVisibility(translateSettings.isEnabled() ? View.VISIBLE : View.GONE);
			}
		});

		List<Language> languages = translateSettings.languages;
		List<String> ignoredLanguages = new ArrayList<String>();
		// A stored value such as "de,fr" becomes ["de", "fr"], and those iso codes are checked in
		// the list.
		Collections.addAll(ignoredLanguages, translateSettings.prefs.getString("ignore_language", "").split(","));
		// The adapter receives translateSettings.languages itself, so the selected flags it sets
		// live on the shared Language objects.
		listView.setAdapter(new LanguageAdapter(languages, ignoredLanguages));
		
		setContentView(content);

		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// languages checked in the list are stored as ignored
				List<Language> ignoredLanguages = new ArrayList<Language>();
				// Reads the same Language objects the row checkboxes update, so the current marks
				// are what gets saved.
				for (Language lang : ((LanguageAdapter) listView.getAdapter()).languages)
					if (lang.selected) {
						ignoredLanguages.add(lang);
					}
				translateSettings.setIgnoredLanguages(ignoredLanguages);

				// Read at dismiss time, so the field may be assigned any time after construction.
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog);
				}
			}
		});
	}

	/**
	 * Shows each language with a checkbox that marks it ignored; check state is held in
	 * Language.selected rather than in the views.
	 */
	private final class LanguageAdapter extends BaseAdapter {

		final List<Language> languages;
		private final LayoutInflater inflater;

		private LanguageAdapter(List<Language> languages, List<String> ignoredLanguages) {
			this.languages = languages;
			// Resets every flag from the stored preference, so any marks left from an earlier
			// unsaved session are dropped.
			for (Language lang : languages)
				lang.selected = ignoredLanguages.contains(lang.iso);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return languages.size();
		}

		@Override
		public Object getItem(int position) {
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call instead of reusing convertView, so a listener from
			// an earlier row never fires for a different language.
			View row = inflater.inflate(R.layout.text_check_box_row, null);
			final Language lang = languages.get(position);
			((TextView) row.findViewById(R.id.text)).setText(lang.name);

			final CheckBox ignored = (CheckBox) row.findViewById(R.id.ignored);
			// Set before the listener is attached, so restoring the state does not trigger a
			// write.
			ignored.setChecked(lang.selected);
			ignored.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					lang.selected = isChecked;
				}
			});
			return row;
		}
	}

	public DismissListener dismissListener;

}
