/*
 * Records which catalog issues are present, keyed by catalog id plus the issue's day, and holds
 * the session services, the unlimited flag and the current library shelf. isIssued can only return
 * true after indexIssues has filled the set, since it starts empty. buildStateKey turns the sorted
 * services and the flag into one string.
 */
package com.evsanor.pressreader.android.localstore;

import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public final class ReadStateCache {
    /**
     * The key's date part is the day only, so two dates on the same day give the same key.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private HashSet<String> issuedKeys;
    public boolean unlimited;
    public List<Service> services;
    public MyLibraryBase shelf;

    public ReadStateCache() {
        super();
        this.issuedKeys = new HashSet<String>();

        services = PressReaderApplication.instance.getSessionManager().getServices(true, false);
    }

    public boolean isIssued(String catalogKey, Date date) {
        boolean flag = false;

        // An empty key or a null date is reported as not issued without a lookup.
        if (!TextUtils.isEmpty(catalogKey) && date != null) {
            String formattedDate = dateFormat.format(date);
            flag = issuedKeys.contains(catalogKey + formattedDate);
        }
        return flag;
    }

    /**
     * Replaces the whole set instead of adding to it. Publications with no latestDate add nothing.
     */
    public void indexIssues(List<Publication> newspapers) {
        this.issuedKeys = new HashSet<String>();
        for (Publication item : newspapers) {
            if (item.latestDate != null) {
                String formattedDate = dateFormat.format(item.latestDate);
                issuedKeys.add(item.catalogId + formattedDate);
            }
        }
    }

    public List<Service> getServices() {
        // Returns a copy, so callers such as buildStateKey can sort or change it without touching
        // the shared list.
        List<Service> result = new ArrayList<Service>(services);
        return result;
    }

    /**
     * Services are sorted by rowId so the same set gives the same key in any order. The prefix
     * makes the builder non-empty, so a separator comes before even the first id: unlimited false
     * with rowIds 3 and 1 gives "UnlimitedMode false , 1, 3".
     */
    public String buildStateKey() {
        List<Service> services = getServices();
        Collections.sort(services, new Comparator<Service>() {
            @Override
            public int compare(Service lhs, Service rhs) {
                if(lhs.rowId == rhs.rowId) {
                    return 0;
                } else if (lhs.rowId > rhs.rowId) {
                    return 1;
                } else {
                    return -1;
                }
            };
        });
        StringBuilder builder = new StringBuilder();
        builder.append("UnlimitedMode " + unlimited + " ");
        for (Service item : services) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(item.rowId);
        }
        return builder.toString();
    }

    /**
     * Releases the previous shelf before keeping the new one.
     */
    public void setShelf(MyLibraryBase value) {
        if (this.shelf != null) {
            this.shelf.release();
        }
        this.shelf = value;
    }
}
