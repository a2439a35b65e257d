/*
 * Detailed local-store list that behaves as the base list, except that showsHeader returns false
 * so the base class omits its header.
 */
package com.evsanor.pressreader.android.se;

import android.content.Context;

import com.evsanor.pressreader.android.localstore.FilterSnapshot;
import com.evsanor.pressreader.android.localstore.ReadStateCache;

public class LocalStoreDetailedList extends com.evsanor.pressreader.android.localstore.LocalStoreDetailedList {

    public LocalStoreDetailedList(Context context, ReadStateCache sourceStore, FilterSnapshot snapshot) {
        super(context, sourceStore, snapshot);
    }

    @Override
    protected final boolean showsHeader() {
        return false;
    }
}
