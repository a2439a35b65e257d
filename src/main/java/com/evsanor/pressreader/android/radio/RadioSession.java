/*
 * Payload of message 3: the issue and library item; a null library selects the media-player
 * engine.
 */
package com.evsanor.pressreader.android.radio;

import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public final class RadioSession {
    Issue issue;
    MyLibraryItem library;

    public RadioSession(Issue issue, MyLibraryItem library) {
        this.issue = issue;
        this.library = library;
    }
}
