/*
 * Holds the per-item downloaders and the thread pool they run on. DownloadService creates one
 * instance and locks activeItems whenever it adds or looks up a downloader.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.util.LongSparseArray;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.mylibrary.MylibraryItemDownloader;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DownloadManager {

    /* --------------------------------------------------------
     * Fields
     * -------------------------------------------------------- */
    LongSparseArray<MylibraryItemDownloader> activeItems = new LongSparseArray<>();
    /**
     * Four core and four maximum threads. Because the priority queue is unbounded, extra tasks
     * wait in the queue instead of starting more threads, and the one-second keep-alive applies
     * only to threads beyond the core count.
     */
    final TaskExecutor executor = new TaskExecutor("DownloadManager", new ThreadPoolExecutor(
            4, 4, 1, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), new TaskExecutor.NamedThreadFactory("DownloadManager")
    ));
}
