/*
 * Loads the languages offered for translation from a string array resource and reads translation
 * settings from the "translation" shared preferences. The constructor fills the list once.
 * getCurrentLanguage looks up the saved ISO code in that list, and setIgnoredLanguages writes the
 * chosen codes back to the same preferences.
 */
package com.evsanor.pressreader.android.core.resource;

import android.content.SharedPreferences;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class TranslationManager {
   public final LinkedList<TranslationManager.Language> languages;
   public final SharedPreferences prefs;

   public TranslationManager() {
      this.languages = new LinkedList();
      this.prefs = PressReaderApplication.instance.getSharedPreferences("translation", 0);
      populateLanguages(this.languages);
   }

   // The resource array alternates language names and their ISO codes
   private static void populateLanguages(LinkedList<TranslationManager.Language> allLanguages) {
      String[] entries = PressReaderApplication.instance.getResources().getStringArray(R.array.translation_languages);
      TranslationManager.Language language = null;

      // Even indexes start a Language with its name, and odd ones set its ISO code and add it. For
      // example, [English, en, French, fr] gives two entries, and a trailing name with no code is
      // dropped.
      for(int i = 0; i < entries.length; ++i) {
         if(i % 2 == 0) {
            language = new TranslationManager.Language();
            language.name = entries[i];
            // Every Language ends up referring to the manager's own list, replacing the empty list
            // its constructor made.
            language.allLanguages = allLanguages;
         } else {
            language.iso = entries[i];
            allLanguages.add(language);
            language = null;
         }
      }

   }

   /**
    * Returns the first language whose ISO matches the saved code, ignoring case, with "en" as the
    * default. An empty code or no match gives the first entry, and an empty list makes get(0)
    * throw.
    */
   public final TranslationManager.Language getCurrentLanguage() {
      String iso = this.prefs.getString("name2iso", "en");
      Iterator<TranslationManager.Language> iterator;
      TranslationManager.Language language;
      if(iso != null && iso.length() != 0) {
         iterator = this.languages.iterator();

         do {
            if(!iterator.hasNext()) {
               language = this.languages.get(0);
               break;
            }

            language = iterator.next();
         } while(!iso.equalsIgnoreCase(language.iso));
      } else {
         language = this.languages.get(0);
      }

      return language;
   }

   /**
    * Translation counts as off until enabled has been saved as true.
    */
   public final boolean isEnabled() {
      return this.prefs.getBoolean("enabled", false);
   }

   /**
    * Each ISO code is followed by a comma, so [en, fr] is stored as "en,fr,". The write is applied
    * asynchronously.
    */
   public final void setIgnoredLanguages(List<TranslationManager.Language> ignoredLanguages) {
      StringBuilder builder = new StringBuilder();
      Iterator<TranslationManager.Language> iterator = ignoredLanguages.iterator();

      while(iterator.hasNext()) {
         TranslationManager.Language language = iterator.next();
         builder.append(language.iso);
         builder.append(",");
      }

      this.prefs.edit().putString("ignore_language", builder.toString()).apply();
   }

   /**
    * One offered language with its display name and ISO code. This class never sets selected.
    */
   public static final class Language {
      public LinkedList<TranslationManager.Language> allLanguages;
      public String iso;
      public String name;
      public boolean selected;

      public Language() {
         this.allLanguages = new LinkedList();
      }

   }
}
