/*
 * Base for layouts that show an RSS feed cached in a file on local storage. Subclasses call
 * refreshIfStale, which either downloads a fresh copy on a background thread or calls the
 * subclass's loadContent directly. Static state is shared by every instance: serverSetting holds
 * the feed URL from the app config, isReady is true while a download runs, and refreshCallback
 * chains the views that arrived during that download so each loads once it ends. checkResult lets
 * subclasses show an error toast and stop when the feed result is not loaded.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.se.feed.FeedParser;
import com.evsanor.pressreader.android.se.feed.FeedParser.FeedLoader;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRssView extends LinearLayout {

    /**
     * Hook run on the download thread after the download ends; each chained instance posts
     * loadContent for its own view.
     */
    private interface Refresher {
        void onRefresh();
    }

    /**
     * Feed URL shared by all instances; each constructor overwrites it from the app config.
     */
    protected static String serverSetting;

    /**
     * True from the moment one view claims the download until that download's thread finishes, so
     * it marks a download in progress.
     */
    final static AtomicBoolean isReady = new AtomicBoolean(false);
    /**
     * Callback for the views waiting on the running download; a view that waits chains its
     * callback after the ones already stored.
     */
    static Refresher refreshCallback;

    protected ImageLoaderManager imageLoaderManager;
    /**
     * Used to post loadContent back to its thread; only the two-argument constructor sets it, so
     * subclasses built otherwise assign it before refreshIfStale, whose deferred paths both post
     * through it.
     */
    protected Handler handler;

    public BaseRssView(Context context) {
        super(context);
        serverSetting = ((AppConfig) PressReaderApplication.instance.getAppConfig()).rssUrl;
    }

    public BaseRssView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        serverSetting = ((AppConfig) PressReaderApplication.instance.getAppConfig()).rssUrl;
    }

    public BaseRssView(Context context, AttributeSet attrs) {
        super(context, attrs);
        serverSetting = ((AppConfig) PressReaderApplication.instance.getAppConfig()).rssUrl;
    }

    /**
     * Returns the same path on every call: the download writes to it, and its timestamp drives the
     * staleness check.
     */
    protected File getRssCacheFile() {
        return new File(DataStorageHelper.getStorageDir(true), "rss.xml");
    }

    /**
     * With no stale cache and no download running, loadContent runs synchronously on the calling
     * thread; otherwise it is posted through handler after the download.
     */
    protected final void refreshIfStale() {

        // Stays false offline, so with no connection the existing cache is used however old it is.
        boolean staleCache = false;

        if (NetworkUtils.isConnected()) {
            File feed = getRssCacheFile();
            // Stale once 30 minutes have passed since the last write: a file written at 10:00 is
            // fresh until 10:30. File.lastModified gives 0 for a missing file, so a missing cache
            // counts as stale.
            staleCache = System.currentTimeMillis() > feed.lastModified() + TimeUnit.MINUTES.toMillis(30);
        }

        // Set before the download so views created meanwhile take the callback path rather than
        // loading a half-written cache; only one view starts the download.
        if (staleCache && isReady.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread; whatever the outcome, the steps below still run and
                    // each view loads from the file as it then stands.
                    HttpRequestHelper.downloadFile(serverSetting, getRssCacheFile());
                    Refresher callback;
                    // Clearing the flag and taking the callback in one locked step means a view in
                    // the else branch either sees the download running and chains on before the
                    // chain is taken, or sees it finished and loads directly.
                    synchronized (BaseRssView.class) {
                        isReady.set(false);
                        callback = refreshCallback;
                        refreshCallback = null;
                    }
                    // Runs the whole chain on this background thread; each link posts its own
                    // loadContent.
                    if (null != callback) {
                        callback.onRefresh();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadContent();
                        }
                    });
                }
            }).start();
        } else {
            synchronized (BaseRssView.class) {
                if (!isReady.get()) {
                    loadContent();
                } else {
                    // A download is running; load the content once it has finished
                    final Refresher previous = refreshCallback;
                    // Each new callback wraps the previous one, so with views A then B waiting,
                    // the chain posts A's load first, then B's.
                    refreshCallback = new Refresher() {
                        @Override
                        public void onRefresh() {
                            if (null != previous) {
                                previous.onRefresh();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadContent();
                                }
                            });
                        }
                    };
                }
            }
        }
    }

    /**
     * On a result that is not loaded, shows a long toast with the parse-error string through the
     * application context; callers stop on false.
     */
    protected final boolean checkResult(FeedLoader result) {
        if (!result.loaded) {
            Resources resources = getResources();
            Toast.makeText(PressReaderApplication.instance.getApplicationContext(),
                    resources.getString(R.string.error_parse_rss), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    protected abstract void loadContent();
}
