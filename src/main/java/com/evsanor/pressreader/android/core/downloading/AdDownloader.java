/*
 * Downloads the advertisement files of one library issue into files supplied by the item. A single
 * shared instance tracks which issue IDs are being processed so the same issue is not handled
 * twice at once. downloadAds fetches up to six optional URLs one after another on the calling
 * thread and returns once they are done. DownloadAdsTask wraps that call so it can run on a
 * TaskExecutor and then signal a callback.
 */
package com.evsanor.pressreader.android.core.downloading;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.core.xmlmodel.IssueEntry;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AdDownloader {

    /**
     * Shared instance; the constructor is private, so getInstance and DownloadAdsTask go through
     * this object and share its activeIds set.
     */
    static AdDownloader INSTANCE = new AdDownloader();

    public interface AdCompletionCallback {
        void onComplete();
    }

    public static AdDownloader getInstance() {
        return INSTANCE;
    }

    /* --------------------------------------------------------
     * Instantiation / lifecycle
     * -------------------------------------------------------- */
    private AdDownloader() {
    }

    /* --------------------------------------------------------
     * Fields
     * -------------------------------------------------------- */
    public Set<String> activeIds = Collections.synchronizedSet(new HashSet<String>());

    /* --------------------------------------------------------
     * Public API
     * -------------------------------------------------------- */
    public boolean downloadAds(MyLibraryItem item) {
        // activeIds holds the issue IDs being processed. A second call for the same issue while
        // the first is still running returns false at once. The ID is added before any work and
        // removed on both exit paths below.
        if (activeIds.contains(item.getIssueId())) {
            return false;
        }
        activeIds.add(item.getIssueId());
        // itemExtra carries the ad URLs. When it is null nothing can be fetched, so the ID is
        // released and the call reports false.
        final IssueEntry issue = item.itemExtra;
        if (issue == null) {
            activeIds.remove(item.getIssueId());
            return false;
        }
        // Each optional URL is written to its own file from the item. The downloads run in
        // sequence and block the caller. Their individual results are not inspected, so true means
        // the issue was processed, not that every file arrived.
        if (issue.hasUrl()) {
            downloadFile(item.getAdvertisementBag(), issue.url);
        }
        if (issue.hasAdviseUrl()) {
            downloadFile(item.getAdvertisementAdviceBag(), issue.adviseUrl);
        }
        // The unread URL is tested with isBlank directly, while the other five use the entry's
        // has...Url checks.
        if (!ParseUtils.isBlank(issue.unreadUrl)) {
            downloadFile(item.getAdvertisementUnreadBag(), issue.unreadUrl);
        }
        if (issue.hasNewstandUrl()) {
            downloadFile(item.getAdvertisementNewstandBag(), issue.newstandUrl);
        }
        if (issue.hasNewstandAdviceUrl()) {
            downloadFile(item.getAdvertisementNewstandAdviceBag(), issue.newstandAdviceUrl);
        }
        if (issue.hasNewstandUnreadUrl()) {
            downloadFile(item.getAdvertisementNewstandUnreadBag(), issue.newstandUnreadUrl);
        }
        activeIds.remove(item.getIssueId());
        System.out.println(":::::::::: advertisement display is downloaded for " + item.getTitle());
        return true;
    }

    /* --------------------------------------------------------
     * Internal
     * -------------------------------------------------------- */
    private static boolean downloadFile(File dest, String link) {
        // An existing file counts as done and is never re-fetched; a failed run removes its
        // partially written file.
        if (dest.exists()) {
            return false;
        }

        URL url = null;
        try {
            // The link is parsed before any file is created, so a malformed URL leaves nothing on
            // disk.
            url = new URL(link);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return false;
        }

        InputStream input = null;
        FileChannel output = null;
        FileOutputStream fos = null;
        ReadableByteChannel inputChannel = null;
        try {
            input = url.openStream();
            inputChannel = Channels.newChannel(input);

            fos = new FileOutputStream(dest);
            output = fos.getChannel();
            // Each read fills part of the 16 KiB buffer. flip limits the buffer to the bytes just
            // read so write sends exactly those, and clear readies it for the next read. The loop
            // ends when read returns -1 at end of stream.
            ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
            {
                while (inputChannel.read(buffer) != -1) {
                    buffer.flip();
                    output.write(buffer);
                    buffer.clear();
                }
                buffer.flip();

            }
        } catch (IOException e) {
            e.printStackTrace();
            // The output stream is closed before delete so the partly written file is not held
            // open while it is removed.
            FileUtils.closeQuietly(fos);
            dest.delete();
            return false;
        } finally {
            // Runs on success and on failure alike, releasing the network stream, its channel, the
            // file stream and the file channel.
            FileUtils.closeQuietly((Closeable) input);
            FileUtils.closeQuietly(inputChannel);
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(output);
        }
        // An existing file, a bad URL or an I/O error yields false.
        return true;
    }

    /**
     * Runs the ad download on an executor thread and then calls the optional callback. The
     * callback fires whenever downloadAds returns, whether it reported true or false.
     */
    public static final class DownloadAdsTask extends TaskExecutor.Task {

        final AdDownloader adDownloader;
        final MyLibraryItem item;
        final AdDownloader.AdCompletionCallback callback;

        public DownloadAdsTask(AdDownloader downloader, String name, MyLibraryItem item, AdDownloader.AdCompletionCallback callback) {
            super(name);
            adDownloader = downloader;
            this.item = item;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The shared INSTANCE is used here, so two tasks for the same issue are still kept
            // apart by its activeIds set.
            AdDownloader.INSTANCE.downloadAds(item);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }
}
