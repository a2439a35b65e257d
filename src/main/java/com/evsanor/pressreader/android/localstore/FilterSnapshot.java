/*
 * Holds a filter copy with a name and a selection flag; clone copies deeply by also cloning the
 * filter, and the private constructor lets it skip a null filter.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

public final class FilterSnapshot implements Cloneable {
    public NewspaperFilter filter;
    public boolean selected;
    public String name;

    public FilterSnapshot(NewspaperFilter item) {
        this.filter = (NewspaperFilter) item.clone();
    }

    private FilterSnapshot() { };

    @Override
    protected Object clone() {
        FilterSnapshot item = new FilterSnapshot();
        item.name = this.name;
        item.selected = selected;
        if (filter != null) {
            item.filter = (NewspaperFilter) filter.clone();
        }
        return item;
    }
}
