/*
 * Downloads one file from an ordered list of mirror urls into a target file, resuming from the
 * bytes already on disk with an HTTP Range request. run tries the urls in turn and retries a url
 * on some status codes. It reports throttled byte counts to the progress listener and a success
 * flag to the completion listener. cancel calls the base cancel and clears both listeners, and run
 * polls the inherited cancelled flag between steps. A static timeout counter and the last toast id
 * are shared by all tasks and decide which error toasts are posted to the main thread.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.Context;
import android.net.TrafficStats;
import android.widget.Toast;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.TaskExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class FileDownloadTask extends TaskExecutor.Task implements Comparable {
    private static final Timer timer = new Timer();
    /**
     * Holds a timer task that cancel takes out and stops; getAndSet lets only one caller get it,
     * so it is cancelled at most once.
     */
    private final AtomicReference<TimerTask> pendingTask = new AtomicReference<>();
    /**
     * Atomic so cancel on another thread can clear the listener while run reads it; run reads one
     * snapshot before each call.
     */
    private final AtomicReference<ProgressListener> progressListener = new AtomicReference<>();
    private final AtomicReference<CompletionListener> completionListener = new AtomicReference<>();
    /**
     * Read buffer owned by this task; each read in run fills at most 4096 bytes of it before they
     * are written out.
     */
    private final byte[] buffer = new byte[4096];
    private final int id;
    private List<String> urls;
    private final File target;
    /**
     * Id of the last toast posted by any task; the same id again is suppressed until
     * resetErrorState runs or a different message is shown.
     */
    private static volatile int lastMessageId;
    /**
     * Socket timeouts counted across all tasks; on the sixteenth the counter returns to 0 and a
     * bad-connection toast is offered.
     */
    private static final AtomicInteger failureCount = new AtomicInteger(0);

    public interface ProgressListener {
        void onProgress(long received, long total);
    }

    public interface CompletionListener {
        void onComplete(boolean success);
    }

    @Override
    public final int compareTo(Object obj) {
        // Compares the other id against this one, which puts higher ids first: with ids 5 and 3,
        // the task with 5 compares as smaller and sorts ahead.
        return Integer.valueOf(((FileDownloadTask) obj).id).compareTo(Integer.valueOf(this.id));
    }

    public FileDownloadTask(int uid, List<String> list, File file) {
        super("file");
        this.id = uid;
        setUrls(list);
        this.target = file;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two tasks are equal when they write to the same file, whatever their ids or urls.
        if (!(obj instanceof FileDownloadTask)) {
            return false;
        }
        FileDownloadTask t = (FileDownloadTask) obj;
        return this.target.equals(t.target);
    }

    @Override
    public final int hashCode() {
        // Derived from the target alone so that it agrees with equals.
        return this.target.hashCode() + 527;
    }

    public final FileDownloadTask setProgressListener(ProgressListener l) {
        this.progressListener.set(l);
        return this;
    }

    public final FileDownloadTask setCompletionListener(CompletionListener l) {
        this.completionListener.set(l);
        return this;
    }

    public final FileDownloadTask setUrls(List<String> urls) {
        // The given list is kept, not copied, and null becomes an empty list so run can call size
        // without a check.
        this.urls = urls;
        if (this.urls == null) {
            this.urls = new ArrayList<>();
        }
        return this;
    }

    @Override
    public final void cancel() {
        // After this returns, no new progress or completion callback reaches the old listeners,
        // though one already running may finish.
        super.cancel();
        TimerTask task = this.pendingTask.getAndSet(null);
        if (task != null) {
            task.cancel();
        }
        this.progressListener.set(null);
        this.completionListener.set(null);
    }

    @Override
    public final void run() {
        if (this.cancelled.get()) {
            return;
        }
        File parent = this.target.getParentFile();
        // Creates missing directories so the output stream can open the target.
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // becomes true once any server answers with something other than 404
        boolean failed = false;
        // Labelled so the no-space cases can stop the whole download instead of trying the next
        // url.
        urlLoop:
        for (int urlIndex = 0; urlIndex < this.urls.size(); urlIndex++) {
            if (this.cancelled.get()) {
                return;
            }
            URL url;
            try {
                url = new URL(this.urls.get(urlIndex));
            } catch (MalformedURLException e) {
                // A malformed url is skipped without counting as a failure.
                continue;
            }
            HttpURLConnection con = null;
            int attempt = 0;
            // Only a 416 or an unexpected status increments attempt; every other outcome returns
            // or breaks, so one url gets at most three requests.
            while (attempt < 3) {
                if (this.cancelled.get()) {
                    if (con != null) {
                        con.disconnect();
                    }
                    return;
                }
                BufferedOutputStream out = null;
                InputStream in = null;
                try {
                    long offset;
                    // Tags the sockets this thread opens so their traffic is counted under that
                    // tag in network statistics.
                    TrafficStats.setThreadStatsTag(3);
                    // Resumes from the bytes already on disk: a 1000-byte file gives offset 1000
                    // and the header bytes=1000-.
                    if (this.target.exists()) {
                        offset = this.target.length();
                    } else {
                        offset = 0;
                    }
                    long lastNotified = 0;
                    con = (HttpURLConnection) url.openConnection();
                    con.setInstanceFollowRedirects(true);
                    con.setRequestMethod("GET");
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(15000);
                    if (offset > 0) {
                        con.setRequestProperty("Range", "bytes=" + offset + "-");
                    }
                    con.connect();
                    int responseCode = con.getResponseCode();
                    if (this.cancelled.get()) {
                        con.disconnect();
                        return;
                    }
                    // A 404 moves on to the next url and does not mark the download failed.
                    if (responseCode == 404) {
                        // the connection is released after the retry loop
                        break;
                    }
                    failed = true;
                    // A 416 means the stored range cannot be served, so the part is deleted and
                    // the next attempt starts from 0.
                    if (offset > 0 && responseCode == 416) {
                        this.target.delete();
                        attempt++;
                        continue;
                    }
                    if (responseCode != 200 && responseCode != 206) {
                        attempt++;
                        continue;
                    }
                    // A 200 answer to a range request carries the whole file, so the part is
                    // overwritten from 0 instead of appended to.
                    if (offset > 0 && responseCode != 206) {
                        offset = 0;
                    }
                    long total;
                    // For 206 the content length counts only the remaining bytes: a 1000-byte part
                    // and a length of 4000 give a total of 5000. getContentLength gives -1 when
                    // the length is unknown.
                    if (responseCode == 200) {
                        total = (long) con.getContentLength();
                    } else {
                        total = ((long) con.getContentLength()) + offset;
                    }
                    // Nothing left to receive means the file is already complete, so success is
                    // reported without opening it.
                    if (total == offset) {
                        notifyCompletion(true);
                        con.disconnect();
                        return;
                    }
                    // Appends when resuming and truncates when starting from 0.
                    out = new BufferedOutputStream(new FileOutputStream(this.target, offset != 0), 40960);
                    in = con.getInputStream();
                    long totalReceived = offset;
                    while (true) {
                        int read = in.read(this.buffer);
                        // On cancel the loop ends with no completion callback; at end of stream
                        // the streams are closed before success is reported, so the listener sees
                        // a finished file.
                        if (read < 0 || this.cancelled.get()) {
                            if (this.cancelled.get()) {
                                break;
                            }
                            out.flush();
                            out.close();
                            in.close();
                            con.disconnect();
                            notifyCompletion(read < 0);
                            break;
                        }
                        // Switching to cellular stops the transfer without a completion callback.
                        // The partial file stays for a later resume: once it is written the task
                        // cancels itself, and the owner's next sync starts the part again.
                        if (NetworkUtils.isCellularConnected()) {
                            out.flush();
                            cancel();
                            break;
                        }
                        out.write(this.buffer, 0, read);
                        totalReceived += (long) read;
                        ProgressListener pl = this.progressListener.get();
                        // Throttles progress to once per 100 ms, plus the chunk that reaches a
                        // known total. lastNotified starts at 0, so the first chunk is reported,
                        // and abs keeps the check working if the clock moves backwards.
                        if (pl != null && (totalReceived == total || Math.abs(System.currentTimeMillis() - lastNotified) >= 100)) {
                            try {
                                pl.onProgress(totalReceived, total);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lastNotified = System.currentTimeMillis();
                        }
                    }
                    // Reached after cancel, a switch to cellular or end of stream; the second
                    // close after end of stream is caught, and the method returns without trying
                    // other urls.
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException ignored) {
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    con.disconnect();
                    return;
                } catch (SocketTimeoutException e) {
                    // Counts timeouts across all tasks; compareAndSet resets at 16, so the toast
                    // is offered on every sixteenth timeout.
                    failureCount.incrementAndGet();
                    if (failureCount.compareAndSet(16, 0)) {
                        showErrorToast(R.string.dlg_bad_connection);
                    }
                    // a timeout on the last url starts the url list over
                    if (urlIndex == this.urls.size() - 1) {
                        urlIndex = 0;
                    }
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                } catch (FileNotFoundException e) {
                    // Opening the target failed. If storage is usable and under 2048 bytes are
                    // free, the whole download stops; if there is enough space, or storage is
                    // unavailable (after its toast), the next url is tried.
                    if (PressReaderApplication.instance.getSettings().useInternalMemory() || (DataStorageHelper.isExternalReadable() && DataStorageHelper.isExternalWritable())) {
                        if (DataStorageHelper.getAvailableBytes(DataStorageHelper.getStorageDir(true)) < 2048) {
                            showErrorToast(R.string.dlg_no_space_on_device);
                            if (out != null) {
                                try {
                                    out.flush();
                                    out.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (con != null) {
                                con.disconnect();
                            }
                            break urlLoop;
                        }
                    } else {
                        showErrorToast(R.string.error_storage_not_available);
                    }
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                } catch (IOException e) {
                    String msg = e.getMessage();
                    // A full disk is recognised only by the message text and stops the whole
                    // download; other I/O errors move on to the next url.
                    if (msg != null && msg.contains("No space left on device")) {
                        showErrorToast(R.string.dlg_no_space_on_device);
                        if (out != null) {
                            try {
                                out.flush();
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                        break urlLoop;
                    }
                    e.printStackTrace();
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                } catch (Exception e) {
                    // Any other exception is printed and the next url is tried.
                    e.printStackTrace();
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                } catch (Throwable t) {
                    // Errors are not handled here: the streams and connection are released and the
                    // throwable is rethrown to the caller.
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                    throw t;
                }
            }
            // Releases the last connection of this url, including the one left open by the 404
            // break.
            if (con != null) {
                con.disconnect();
            }
        }
        // Reached when no url delivered the file. It reports success only when no server answered
        // with anything but 404 and the target is named index, so an index file whose urls all 404
        // or are malformed, or whose url list is empty, counts as a success.
        if (failed || !this.target.getName().equals("index")) {
            notifyCompletion(false);
            return;
        }
        notifyCompletion(true);
    }

    private void notifyCompletion(boolean completed) {
        // Reads one snapshot so a concurrent cancel cannot null the listener between the check and
        // the call.
        CompletionListener cl = this.completionListener.get();
        if (cl != null) {
            try {
                // Listener exceptions are printed and swallowed so a failing callback does not end
                // the download thread.
                cl.onComplete(completed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void resetErrorState() {
        // Clears the remembered id so the next message is shown even if it repeats the last one.
        lastMessageId = 0;
    }

    private static void showErrorToast(int messageId) {
        // A toast has to be shown on the main thread, so the text is resolved here and the display
        // is posted to the main handler, which is set up first.
        if (lastMessageId != messageId) {
            lastMessageId = messageId;
            MainHandlerHolder.initMainHandler();
            final Context context = PressReaderApplication.instance;
            final String message = context.getString(messageId);
            MainHandlerHolder.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Any failure while showing the toast is swallowed.
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } catch (Throwable th) {
                    }
                }
            });
        }
    }
}
