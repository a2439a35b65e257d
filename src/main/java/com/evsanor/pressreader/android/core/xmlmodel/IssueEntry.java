/*
 * Parses per-issue display data from an XML element's attributes: a content id, an issue date,
 * several URLs and newsstand layout settings. attachEntries then links parsed entries to a library
 * item by comparing the content id and date with the item's fields. The two shared date formats
 * carry the two date shapes involved: month/day/year as read from XML, and the compact
 * year-month-day form found inside issue ids.
 */
package com.evsanor.pressreader.android.core.xmlmodel;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public final class IssueEntry {
    public static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    public static DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    public int position;
    public int stretching;
    public String url, unreadUrl, adviseUrl, newstandUrl, newstandUnreadUrl, newstandAdviceUrl;


    private String contentId;
    private Date date;
    private boolean undated;

    public IssueEntry(Attributes attributes) {
        contentId = attributes.getValue("cid");
        try {
            String value = attributes.getValue("date");
            // A missing date or one starting with "1/1/0001" marks the entry undated and leaves
            // date null; attachEntries relies on undated so that it never formats that null date.
            if (value == null || value.startsWith("1/1/0001")) {
                undated = true;
            } else {
                date = dateFormat.parse(value);
            }
        } catch (ParseException e) {
            // An unparsable date falls back to the current time instead of undated, so such an
            // entry matches only issue ids carrying today's compact date.
            date = new Date();
        }
        url = attributes.getValue("url");
        unreadUrl = attributes.getValue("unreadUrl");
        adviseUrl = attributes.getValue("adviseUrl");
        stretching = StretchingMode.fromString(attributes.getValue("stretchingNewstand"));
        // A missing or non-numeric positionNewstand gives -1.
        position = ParseUtils.parseIntOrDefault(attributes.getValue("positionNewstand"), -1);
        newstandUrl = attributes.getValue("urlNewstand");
        newstandUnreadUrl = attributes.getValue("unreadUrlNewstand");
        newstandAdviceUrl = attributes.getValue("adviceUrlNewstand");
    }

    public static final class StretchingMode {
        public static final int WIDTH = 1;
        public static final int HEIGHT = 2;
        public static final int FULLSIZE = 3;
        public static final int NONE = 4;

        private static final int[] VALUES = {WIDTH, HEIGHT, FULLSIZE, NONE};

        /**
         * Matching ignores case, so "Width" and "WIDTH" both give WIDTH; null and any unknown text
         * give NONE.
         */
        public static int fromString(String stretchingMode) {
            if (stretchingMode == null) {
                return NONE;
            }

            switch (stretchingMode.toLowerCase()) {
                case "width":
                    return WIDTH;
                case "height":
                    return HEIGHT;
                case "fullsize":
                    return FULLSIZE;
                default:
                    return NONE;
            }
        }
    }

    public final boolean hasUrl() {
        return !ParseUtils.isBlank(url);
    }

    public final boolean hasAdviseUrl() {
        return !ParseUtils.isBlank(adviseUrl);
    }

    public final boolean hasNewstandUrl() {
        return !ParseUtils.isBlank(newstandUrl);
    }

    public final boolean hasNewstandAdviceUrl() {
        return !ParseUtils.isBlank(newstandAdviceUrl);
    }

    public final boolean hasNewstandUnreadUrl() { return !ParseUtils.isBlank(newstandUnreadUrl); }

    // An entry belongs to an item with the same cid that is either undated or whose issue id starts with cid + date.
    public static void attachEntries(List<IssueEntry> entries, MyLibraryItem item) {
        for (IssueEntry entry : entries) {
            // Matching compares contentId with item.getYear(), not with the issue id; for a dated
            // entry with contentId "abc" the issue id must also start with "abc" followed by the
            // eight-digit yyyyMMdd form of the entry's date.
            boolean matchesItem = entry.contentId.equals(item.getYear())
                    && (entry.undated || item.getIssueId().startsWith(entry.contentId + compactDateFormat.format(entry.date)));
            // No break follows a match, so when several entries match, the last one in the list
            // ends up in itemExtra; an item with no match keeps its previous itemExtra.
            if (matchesItem) {
                item.itemExtra = entry;
            }
        }
    }
}
