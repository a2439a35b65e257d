/*
 * Model of one library list card, also grouped into the lists shown under a filter group.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;

/**
 * One card of the library lists: a library issue (null for a catalog publication shown without
 * one) and its selection in edit mode.
 */
public class LibraryGroupItem {
    /**
     * May be null, so code reading a card must check it before use.
     */
    public MyLibraryItem item;
    /**
     * Starts false; edit mode toggles it per card.
     */
    public boolean selected;

    public LibraryGroupItem(MyLibraryItem item) {
        this.item = item;
    }

    /**
     * The cards of one filter-panel group.
     */
    public static class ItemGroup extends ArrayList<LibraryGroupItem> {
    }
}
