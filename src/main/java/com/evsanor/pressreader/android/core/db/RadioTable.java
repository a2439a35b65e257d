/*
 * Looks up newspaper_radio rows for one service and one issue, matching SERVICE_ID and the issue's
 * issueKey, both passed as string arguments.
 */
package com.evsanor.pressreader.android.core.db;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;

public final class RadioTable extends BaseDao {

    public static Cursor queryRadioByIssue(long serviceId, Issue issue) {
        return query("newspaper_radio", null, "SERVICE_ID=? AND ISSUE_ID=?", new String[] {String.valueOf(serviceId), issue.issueKey}, null);
    }
}
