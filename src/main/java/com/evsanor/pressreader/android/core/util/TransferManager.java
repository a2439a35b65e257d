/*
 * Cleans up and moves the issue files on storage. deleteOlderThan prunes stale files by walking
 * folders recursively. FileMoveTask runs as a queued task. It moves every library item's folder to
 * a new root, updates and stores each item, and resumes downloads it had to stop. It then clears
 * the shared currentTask slot and runs the done callback.
 */
package com.evsanor.pressreader.android.core.util;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Housekeeping of the stored files.
 */
public final class TransferManager {

    /**
     * Deletes the files under dir last modified before the given time (milliseconds since the epoch)
     */
    public static void deleteOlderThan(File dir, long time) {
        // listFiles gives null for a non-folder or an I/O error, and the walk then ends quietly.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Folders are descended into but never deleted themselves, even when they end up
            // empty.
            if (file.isDirectory()) {
                deleteOlderThan(file, time);
            } else if (file.lastModified() < time) {
                file.delete();
            }
        }
    }

    /**
     * The move of the issue store that runs or waits in the queue, if any (one at a time)
     */
    public static FileMoveTask currentTask;

    /**
     * Moves the files of every library issue to the storage root chosen in the settings
     * (newRoot, or the default storage when null), then points each item at its new folder.
     * The setting itself is changed by the caller; done runs at the end, also when cancelled.
     */
    public static final class FileMoveTask extends TaskExecutor.Task {
        /**
         * Null means the default storage, and moved items then keep no custom folder.
         */
        private final File newRoot;
        private final Runnable done;

        public FileMoveTask(String name, File newRoot, Runnable done) {
            super(name);
            this.newRoot = newRoot;
            this.done = done;
        }

        @Override
        public void run() {
            try {
                // getStorageDir(true) is taken as the default root when no custom one is given.
                File target = newRoot != null ? newRoot : DataStorageHelper.getStorageDir(true);
                target.mkdirs();
                LibraryProvider library = PressReaderApplication.instance.getMyLibrary();
                // Iterates over a copy, so changes the library makes to its list during the move
                // do not disturb the loop.
                for (MyLibraryItem item : new ArrayList<MyLibraryItem>(library.getItems())) {
                    // Checked between items only. Items moved before a cancel stay moved and
                    // stored, and the rest stay where they were.
                    if (cancelled.get()) {
                        break;
                    }
                    // A running download is stopped first and resumed in the new folder.
                    boolean downloading = item.isDownloading();
                    if (downloading) {
                        item.cancelDownload();
                    }
                    File from = item.getLocalDir(false);
                    File to = item.resolveIssueDir(target, true);
                    // No copy when there are no files yet or when source and target are the same
                    // folder, for example when moving to the root the item already uses.
                    if (from.exists() && !from.getAbsolutePath().equals(to.getAbsolutePath())) {
                        DataStorageHelper.copyRecursive(from, to);
                    }
                    // The item follows its files (no custom folder on the default storage).
                    item.setCustomDir(newRoot != null ? to : null);
                    // Stored per item, so a cancel or failure later in the loop leaves the
                    // finished items' new folders on record.
                    MyLibraryItemDbAdapter.updateItem(item);
                    if (downloading) {
                        item.requestDownload(true);
                    }
                }
                // Library observers are told once, after the loop, including after a cancel.
                PressReaderApplication.instance.getContentResolver().notifyChange(LibraryProvider.CONTENT_URI, null);
            } finally {
                // Only clears the slot if it still holds this task, so a newer task put there
                // meanwhile is kept.
                if (currentTask == this) {
                    currentTask = null;
                }
                // Runs in finally, so done also follows an exception thrown during the move.
                if (done != null) {
                    done.run();
                }
            }
        }
    }
}
