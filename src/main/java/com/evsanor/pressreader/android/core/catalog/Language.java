/*
 * Represents a language whose display name is localized from its ISO code when the code is a known
 * ISO 639 code; equality is by code alone.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;

public final class Language implements Cloneable {

    public String displayName;

    public final String isoCode;

    public int sortIndex;

    /**
     * Filled once when the class loads with every ISO language code in lower case, so the
     * constructor's check is a hash lookup instead of a scan.
     */
    private static final HashSet<String> isoLanguages = new HashSet<>();

    static {
        for (String isoLanguage : Locale.getISOLanguages()) {
            if (!TextUtils.isEmpty(isoLanguage))
                isoLanguages.add(isoLanguage.toLowerCase());
        }
    }

    public Language(String name, String isoCode) {
        this.displayName = name;
        this.isoCode = isoCode;

        if (TextUtils.isEmpty(this.isoCode))
            return;

        // Lowercasing lets "FR" match. A recognized code replaces the given name; for example,
        // "fr" with an English default locale gives "French". An unknown code keeps the passed
        // name.
        if (Language.isoLanguages.contains(this.isoCode.toLowerCase())) {
            try {
                Locale locale = new Locale(this.isoCode);
                String name2 = locale.getDisplayLanguage(Locale.getDefault());
                this.displayName = name2;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Language(String name, String isoCode, int sortIndex) {
        this(name, isoCode);
        this.sortIndex = sortIndex;
    }

    @Override
    public final boolean equals(Object o) {
        return ((o != null) && (o instanceof Language)) && this.isoCode.equals(((Language) o).isoCode);
    }

    /**
     * Shallow copy that shares displayName with the original; isoCode is the same, so the clone
     * equals the original.
     */
    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void initialize() {
    }

    // Maps the legacy Hebrew code to the current one
    public static String normalizeCode(String isoCode) {
        if ("iw".equals(isoCode))
            return "he";

        return isoCode;
    }
}
