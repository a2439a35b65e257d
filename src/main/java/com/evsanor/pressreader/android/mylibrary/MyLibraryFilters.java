/*
 * Static helpers that filter and order library items. filterItems first fills in missing
 * selected-year data from the catalog and saves it, then keeps items whose getYear equals the
 * label, or returns the source list itself when the label is empty. getAvailableItems keeps items
 * flagged as current-year, and RecentFirstComparator orders items newest first by read time, media
 * id, sort date and date.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class MyLibraryFilters {

    /**
     * A null or empty source gives a new empty list; with an empty label the caller receives the
     * source list, not a copy.
     */
    public static List<MyLibraryItem> filterItems(SortSettings filter, List<MyLibraryItem> source) {
        if (source != null && !source.isEmpty()) {
            fillMissingTitles(source);
            return filterByNewspaperId(source, filter.label);
        }
        return new ArrayList<MyLibraryItem>();
    }

    public static List<MyLibraryItem> getAvailableItems(List<MyLibraryItem> all) {
        List<MyLibraryItem> availableItems = new LinkedList<MyLibraryItem>();
        for (MyLibraryItem item : all) {
            if (item.isCurrentYear()) {
                availableItems.add(item);
            }
        }
        return availableItems;
    }

    /**
     * For items with an empty selected year, looks up the catalog by service row id and getYear;
     * if still empty, falls back to getYear and clears the product id. Each touched item is saved,
     * so later calls skip it.
     */
    private static void fillMissingTitles(List<MyLibraryItem> source) {
        for (MyLibraryItem item : source) {
            if (TextUtils.isEmpty(item.getSelectedYear())) {
                Service service = ServiceRegistry.getByName(item.getServiceName());
                Publication found = PressReaderApplication.instance.getCatalogRepository().getNewspaper(
                        service != null ? service.rowId : null, item.getYear());
                if (found != null) {
                    item.setSelectedYear(found.parentCid);
                    item.setFolderName(found.supplementName);
                    item.setProductId(found.parentName);
                }

                if (TextUtils.isEmpty(item.getSelectedYear())) {
                    item.setSelectedYear(item.getYear());
                    item.setProductId(null);
                }

                MyLibraryItemDbAdapter.updateItem(item);
            }
        }
    }

    private static List<MyLibraryItem> filterByNewspaperId(List<MyLibraryItem> source, String id) {
        if (!TextUtils.isEmpty(id)) {
            List<MyLibraryItem> filtered = new LinkedList<MyLibraryItem>();
            for (MyLibraryItem item : source) {
                if (item.getYear().equals(id)) {
                    filtered.add(item);
                }
            }
            return filtered;
        } else {
            return source;
        }
    }


    /**
     * Descending by read time; equal non-zero read times fall back to media id descending, then
     * sort date, then date. Example: two items both read at 0 skip the media id step and compare
     * sort dates.
     */
    public static final class RecentFirstComparator implements Comparator<MyLibraryItem> {
        @Override
        public final int compare(MyLibraryItem left, MyLibraryItem right) {
            Long leftTimeStamp = left.getReadTime();
            Long rightTimeStamp = right.getReadTime();

            int compareValue = rightTimeStamp.compareTo(leftTimeStamp);

            if (compareValue == 0) {
                if (leftTimeStamp != 0 || rightTimeStamp != 0) {
                    compareValue = right.getMediaId().compareTo(left.getMediaId());
                }
            }

            if (compareValue == 0) {
                Date leftDate = left.getDate();
                Long leftTime = getSortDate(left);
                Date rightDate = right.getDate();
                compareValue = getSortDate(right).compareTo(leftTime);
                if (compareValue == 0) {
                    compareValue = rightDate.compareTo(leftDate);
                }
            }

            return compareValue;
        }

        /**
         * Uses the update time when positive, otherwise the media id.
         */
        private static Long getSortDate(MyLibraryItem item) {
            Long time;
            long updateTime = item.getUpdatedTime();
            if (updateTime <= 0) {
                time = item.getMediaId();
            } else {
                time = updateTime;
            }
            return time;
        }
    }
}
