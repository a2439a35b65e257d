/*
 * Maps numeric section codes from strings to store section types, keeping only codes 0 through 9.
 */
package com.evsanor.pressreader.android.localstore;

import java.util.ArrayList;
import java.util.List;

public enum LocalStoreSectionType {
    FEATURED,
    FILTER_BUTTONS,
    FAVORITES,
    FREE_MAGAZINES,
    FREE_NEWSPAPERS,
    RECENTLY,
    LINKED_SERVICE,
    DOWNLOADED,
    ALL_PUBLICATIONS,
    PURCHASE_ADVICE;

	public static List<LocalStoreSectionType> parseSections(String [] sections) {
		// Example: the codes "0", "8" and "12" give FEATURED then ALL_PUBLICATIONS. Unknown codes
		// are skipped and input order is kept.
		List<LocalStoreSectionType> list = new ArrayList<LocalStoreSectionType>(sections.length);
		for (String s : sections) {
			LocalStoreSectionType type = parseSection(s);
			if (type != null) {
				list.add(type);
			}
		}
		return list;
	}

	public static LocalStoreSectionType parseSection( String sectionType) {
		// Integer.valueOf throws NumberFormatException for text that is not a decimal integer,
		// including null, so one bad entry stops the whole parseSections call.
		switch (Integer.valueOf(sectionType)) {
            case 0:
                return FEATURED;
            case 1:
                return FILTER_BUTTONS;
            case 2:
                return FAVORITES;
            case 3:
                return FREE_MAGAZINES;
            case 4:
                return FREE_NEWSPAPERS;
            case 5:
                return RECENTLY;
            case 6:
                return LINKED_SERVICE;
            case 7:
                return DOWNLOADED;
            case 8:
                return ALL_PUBLICATIONS;
            case 9:
                return PURCHASE_ADVICE;
		}
		// Whole numbers outside 0 through 9 fall through to null, which parseSections drops.
		return null;
	}
}
