/*
 * Loads a page's word index in the background so the view can redraw once it is ready. Creating an
 * IndexLoader submits a task to the application's common queue. If the library's index archive is
 * non-empty and the page's word file is missing, the task extracts just that file into the word
 * file's folder. It then builds a WordIndex from the file and invalidates the view from the worker
 * thread.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.view.View;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.WordIndex;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PageIndexer {
    final View view;
    IndexLoader indexLoader;

    public PageIndexer(View view) {
        this.view = view;
    }

    final class IndexLoader {
        public final Page source;
        public WordIndex index;
        /**
         * Set from outside to stop the task; it is checked before and after the index is built, so
         * setting it before either check skips the remaining steps.
         */
        public boolean cancelled;

        public IndexLoader(final Page source) {
            this.source = source;
            final File indexZip = source.issue.library.getIndexDir();
            final File wordFile = source.wordHighlightFile();
            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("PageIndex loadWorldList") {
                @Override
                public void run() {
                    if (indexZip.exists() && indexZip.length() != 0 && !wordFile.exists()) {
                        try {
                            List<String> filter = new ArrayList<String>();
                            filter.add(wordFile.getName());
                            FileUtils.unzipWithFilter(indexZip.getAbsolutePath(),
                                    wordFile.getParentFile().getAbsolutePath(), filter);
                        } catch (Throwable t) {
                            // Extraction failures are only printed, and the index is still built
                            // from the word file path.
                            t.printStackTrace();
                        }
                    }

                    if (IndexLoader.this.cancelled) {
                        return;
                    }

                    index = new WordIndex(wordFile);
                    if (IndexLoader.this.cancelled || index.isEmpty()) {
                        return;
                    }
                    if (view != null) {
                        view.postInvalidate();
                    }
                }
            });
        }
    }
}
