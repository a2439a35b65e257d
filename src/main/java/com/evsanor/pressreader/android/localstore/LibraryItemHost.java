/*
 * Contract for views that can refresh and expose their library group item.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem;

public interface LibraryItemHost {
    void refresh();

    LibraryGroupItem getMyLibraryGroupItem();
}
