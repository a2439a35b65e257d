/*
 * Holds an issue's date, number and name, either set directly or copied from a publication's
 * latest issue date, issue version and expunge version.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

public final class IssueInfo {

    public Date date;

    public int number;

    public String name;

    public IssueInfo() {
    }

    public IssueInfo(Date date) {
        this.date = date;
    }

    public IssueInfo(Publication pub) {
        date = pub.getLatestIssueDate();
        number = pub.issueVersion;
        name = pub.expungeVersion;
    }

}
