/*
 * Data for one entitlement; its only logic is a check over the attached editions.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.catalog.Edition;

import java.util.Date;
import java.util.List;

public final class Entitlement {
    public boolean active;
    public String code;
    public int copyCount;
    public Date expiryDate;
    public int pageCount;
    public boolean trial;
    List<Edition> issues;
    public String title;

    /**
     * True when some edition is enabled and its revision, compared as milliseconds, is later than
     * now; false for a null or empty list.
     */
    public final boolean hasValidIssue() {
        if (issues == null) {
            return false;
        }
        for (Edition issue : issues) {
            if (issue.enabled && issue.revision > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }
}
