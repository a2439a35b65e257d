/*
 * The contract RadioService uses for its audio back ends, MediaPlayerEngine or
 * ReadAloudController: load once, then reset and prepare for each article, then play, pause and
 * seek, and finally release.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;

import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.IOException;

public interface PlaybackEngine {
    void load(Context context, String issueRegion, boolean reloadArticle);
    int getPosition();
    boolean isPlaying();
    void pause();
    void play();
    void release();
    void seekTo(Integer newPosition);
    void reset();
    void prepare(Context context, Issue.Article article, MyLibraryItem library) throws IOException;
    int getDuration();
}
