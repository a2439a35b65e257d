package com.evsanor.pressreader.android.core.downloading;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

/**
 * Task that downloads ads for an item and then calls the callback, if given, on the executor
 * thread.
 */
public final class AdDownloader$1 extends TaskExecutor.Task {

    final AdDownloader adDownloader;
    final MyLibraryItem item;
    final AdDownloader.AdCompletionCallback callback;

    public AdDownloader$1(AdDownloader downloader, String name, MyLibraryItem item, AdDownloader.AdCompletionCallback callback) {
        super(name);
        adDownloader = downloader;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback runs even when downloadAds refuses a duplicate or the item has no extra
        // data.
        AdDownloader.INSTANCE.downloadAds(item);
        if (callback != null) {
            callback.onComplete();
        }
    }
}
