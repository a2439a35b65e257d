/*
 * Background task that restores missing word-highlight files for the item's loaded Issue: it
 * gathers each page's file, collects the names absent from disk and extracts only those from the
 * path getIndexDir returns. It does nothing when no Issue is loaded, there are no pages or nothing
 * is missing, and an IOException is printed, not rethrown.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class UnzipMissingTask extends TaskExecutor.Task {
    final MyLibraryItem item;

    public UnzipMissingTask(MyLibraryItem item, String name) {
        super(name);
        this.item = item;
    }

    @Override
    public final void run() {
        final Issue currentIssue = item.articleList;
        if (currentIssue == null) {
            return;
        }

        final List<File> files = new ArrayList<>();
        final List<Page> pages = currentIssue.getPages();

        for (final Page page : pages) {
            files.add(page.wordHighlightFile());
        }

        if (files.isEmpty()) {
            return;
        }

        final List<String> missing = new ArrayList<>();
        for (File file : files) {
            if (!file.exists()) {
                missing.add(file.getName());
            }
        }

        if (missing.isEmpty()) {
            return;
        }

        try {
            // Every name is extracted into the first page file's parent folder, so all highlight
            // files are expected to share that folder.
            FileUtils.unzipWithFilter(item.getIndexDir().getAbsolutePath(),
                    files.get(0).getParentFile().getAbsolutePath(), missing);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
