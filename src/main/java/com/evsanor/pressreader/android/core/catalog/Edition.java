/*
 * Describes a publication edition, created either from a code and an enabled flag or from two keys
 * with a title and subtitle, and selects editions by key pair.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;
import java.util.List;

public final class Edition {
    public String title;

    public String subtitle;

    public long revision;

    public boolean enabled;

    private String primaryKey;

    private String secondaryKey;

    private String code;

    public Edition(String code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    public Edition(String primaryKey, String secondaryKey, String title, String subtitle) {
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Returns a new list in source order, empty if nothing matches. Each edition's keys are
     * dereferenced, so every edition must come from the key constructor.
     */
    public static List<Edition> filterByKeys(List<Edition> source, String primaryKey, String secondaryKey) {
        List<Edition> result = new ArrayList<>();

        for (Edition edition : source) {
            if (edition.primaryKey.equals(primaryKey) && edition.secondaryKey.equals(secondaryKey))
                result.add(edition);
        }

        return result;
    }
}
