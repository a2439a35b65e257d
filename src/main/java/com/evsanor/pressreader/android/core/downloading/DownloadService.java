/*
 * Bound background service that drives library issue downloads. It reacts to library content
 * changes, connectivity changes and storage-state changes. It also arranges an hourly library
 * sync, through AlarmManager below API 21 and through DQSyncJobService from API 21. Work is posted
 * to the application's common queue, which walks the library items or runs one item's
 * MylibraryItemDownloader from the shared DownloadManager. Clients talk to it through Messenger
 * codes: 1 and 2 register and unregister a reply messenger, 3 and 4 start and stop an item, and 5
 * reports a loaded page back to clients. A foreground notification shows combined progress while
 * downloads are running.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.MylibraryItemDownloader;
import com.evsanor.pressreader.android.mylibrary.MyLibraryFilters;
import com.evsanor.pressreader.android.push.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadService extends BaseDownloadService {
    private DownloadManager downloadManager;
    private ContentObserver libraryObserver;
    private NetworkUtils.ConnectivityListener connectivityListener;
    private DataStorageHelper.StorageStateListener syncListener;

    /**
     * Both branches cancel the earlier schedule first (PendingIntent request code 5 or job ID 5),
     * so repeated calls replace it rather than add a second one.
     */
    public static void scheduleSync(boolean start) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager am = (AlarmManager) PressReaderApplication.instance.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(PressReaderApplication.instance, GcmBroadcastReceiver.class);
            i.putExtra("do-get-messages-only", 1);
            PendingIntent p = PendingIntent.getBroadcast(
                PressReaderApplication.instance,
                5, i, 0
            );
            am.cancel(p);

            // Below API 21, start=true with auto-delivery syncs immediately, then repeats roughly
            // every hour starting one hour from now. start=false leaves only the cancellation.
            if (start && PressReaderApplication.instance.getSettings().isAutoDelivery()) {
                PressReaderApplication.instance.getMyLibrary().sync();

                //syncing myLibrary each hour
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, 1000 * 60 * 60, p);
            }
        } else {
            JobScheduler jobScheduler =
                    (JobScheduler) PressReaderApplication.instance.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler == null) {
                Log.w("DQSyncManager", "JobScheduler is null");
                return;
            }
            jobScheduler.cancel(5);
            // On API 21 and later the start argument is not consulted: the periodic job is
            // scheduled again whenever auto-delivery is on, needing any network type.
            if (PressReaderApplication.instance.getSettings().isAutoDelivery()) {
                jobScheduler.schedule(new JobInfo.Builder(5,
                        new ComponentName(PressReaderApplication.instance, DQSyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(AlarmManager.INTERVAL_HOUR)
                        .build());
            }
        }
    }

    @Override
    public void onCreate() {
        downloadManager = new DownloadManager();

        // The Handler is created on the thread running onCreate, so library change notifications
        // arrive there. Any change queues a non-automatic pass over every item.
        libraryObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                startDownloading(-1, false);
            }
        };
        getContentResolver().registerContentObserver(LibraryProvider.CONTENT_URI, false, libraryObserver);

        // Registers the hourly sync when the service is created; onDestroy calls
        // scheduleSync(false).
        scheduleSync(true);

        connectivityListener = NetworkUtils.addListener(new NetworkUtils.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean isConnected) {
                updateDownloadState();
            }
        });

        syncListener = DataStorageHelper.addStorageListener(new DataStorageHelper.StorageStateListener() {
            @Override
            public void onStorageStateChanged(boolean isConnected, boolean isUsable) {
                updateDownloadState();
            }
        });

        // Applies the current network and storage state once, since the listeners above only fire
        // on later changes.
        updateDownloadState();
    }

    private void updateDownloadState() {
        // Downloads proceed only with a usable connection and writable storage: internal memory,
        // or external storage that is both readable and writable. Otherwise every item's download
        // is cancelled.
        if (NetworkUtils.isConnected() && NetworkUtils.isConnectionUsable()
                && (PressReaderApplication.instance.getSettings().useInternalMemory()
                || DataStorageHelper.isExternalReadable() && DataStorageHelper.isExternalWritable())) {
            Log.d("DOWNLOAD SERVICE", "!!! startDownloading");
            startDownloading(-1, true);
        } else {
            Log.d("DOWNLOAD SERVICE", "!!! stopDownloading");
            stopDownloading(-1);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels all items, then detaches the observer and listeners registered in onCreate.
        stopDownloading(-1);
        getContentResolver().unregisterContentObserver(libraryObserver);
        scheduleSync(false);
        NetworkUtils.removeListener(connectivityListener);
        DataStorageHelper.removeStorageListener(syncListener);

        super.onDestroy();
    }

    private final Messenger messenger = new Messenger(new ServiceHandler());

    /**
     * Reply messengers registered with code 1. Code 5 page events are sent to each of them, and a
     * client whose send fails is dropped.
     */
    final ArrayList<Messenger> clients = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * itemId below zero means every library item. Otherwise it is the library ID of one item, as
     * received in arg1 of a code 3 message. The work runs on the common queue instead of the
     * caller's thread.
     */
    private void startDownloading(final int itemId, final boolean isAutomatic) {
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Download service start downloading") {
            @Override
            public void run() {
                if (itemId < 0) {
                    List<MyLibraryItem> items = PressReaderApplication.instance.getMyLibrary().getItems();
                    // Sorted newest first so the most recent unloaded issues request their
                    // download first. Items already downloaded or kept offline are skipped.
                    Collections.sort(items, new MyLibraryFilters.RecentFirstComparator());
                    for (MyLibraryItem item : items) {
                        if (item != null && !item.isDownloaded() && !item.isKeptOffline()) {
                            item.requestDownload(isAutomatic);
                        }
                    }
                } else {
                    final MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().getItemById(itemId);
                    if (item != null) {
                        Log.d("DOWNLOAD SERVICE", "!!! startItemDownloading");
                        // The listener is replaced on every start, so only the latest requester's
                        // notifications and client messages are produced for this item.
                        item.callback = new MyLibraryItem.ItemListener() {

                            @Override
                            public void onPageLoaded(int currentIndex) {
                                updateNotification();

                                Context context = getApplicationContext();
                                if (item.isDownloaded()) {
                                    MyLibraryWidgetProvider.refreshWidgets();
                                }

                                // Once the item is complete and not read-only, a tapped
                                // notification with ID 100 opens it through the splash activity
                                // with the issue ID as an extra.
                                if (item.isDownloaded() && !item.isReadOnly()) {
                                    Intent intent = PressReaderApplication.instance.getSharedState().splashIntent();
                                    intent.putExtra("issue_id", item.getIssueId());
                                    intent.setAction("OPEN ITEM");
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.evsanor.pressreader.android.channel");
                                    NotificationCompat.Builder contentBuilder = notificationBuilder
                                            .setContentTitle(getString(R.string.download_issue_complete, item.getTitle()))
                                            .setSmallIcon(R.drawable.i_downloaded);
                                    contentBuilder.setAutoCancel(true);
                                    contentBuilder
                                            .setContentText(item.formatDate(getString(R.string.date_format_1)))
                                            .setContentIntent(pendingIntent);

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    notificationManager.notify(100, notificationBuilder.build());
                                }

                                // The index steps back after a removal so the client that shifts
                                // into the removed slot is not skipped.
                                for (int i = 0; i < clients.size(); i++) {
                                    Messenger client = clients.get(i);
                                    try {
                                        // Code 5 carries the library ID in arg1 and the loaded
                                        // page index in arg2. The long ID is narrowed to int,
                                        // matching how clients send IDs.
                                        client.send(Message.obtain(null, 5, (int) item.getLibraryId(), currentIndex));
                                    } catch (RemoteException e) {
                                        clients.remove(i);
                                        i--;
                                    }
                                }
                            }

                            // Shows a download failure notification under the same ID 100,
                            // replacing any completion notice. Tapping it opens the new-order
                            // screen with the item's year and date string as extras.
                            @Override
                            public void onChanged() {
                                updateNotification();

                                Context context = getApplicationContext();
                                Intent intent = PressReaderApplication.instance.getSharedState().newOrderIntent();
                                intent.putExtra("new_order_cid", item.getYear());
                                intent.putExtra("new_order_date", item.getDateString());
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.evsanor.pressreader.android.channel");
                                NotificationCompat.Builder contentBuilder = notificationBuilder
                                        .setContentTitle(getString(R.string.error_download_newspaper_failed));
                                contentBuilder.setAutoCancel(true);
                                contentBuilder
                                        .setSmallIcon(android.R.drawable.stat_notify_error)
                                        .setContentText(item.getTitle() + ", " + item.formatDate(getString(R.string.date_format_1)))
                                        .setContentIntent(pendingIntent);

                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.notify(100, notificationBuilder.build());
                            }

                        };
                        // An item with a custom directory whose local directory no longer exists
                        // is not downloaded. Its tasks are stopped and it is marked kept offline,
                        // which also excludes it from later all-item passes.
                        if (item.getCustomDir() != null && !item.getLocalDir(true).exists()) {
                            stopDownloading((int)item.getLibraryId());
                            item.keepOffline();
                        } else {
                            startItemDownloading(item);
                        }
                    }
                }
            }
        });
    }

    /**
     * Mirrors startDownloading: a negative ID cancels every item's download, and otherwise one
     * item loses its listener and has its downloader tasks stopped. The foreground notification is
     * recomputed afterwards.
     */
    private void stopDownloading(final int itemId) {
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Download service start downloading") {
            @Override
            public void run() {
                if (itemId < 0) {
                    List<MyLibraryItem> items = PressReaderApplication.instance.getMyLibrary().getItems();
                    for (MyLibraryItem item : items) {
                        item.cancelDownload();
                    }
                } else {
                    final MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().getItemById(itemId);
                    if (item != null) {
                        item.callback = null;
                        Log.d("DOWNLOAD SERVICE", "!!! stopItemDownloading");
                        stopItemDownloading(item);
                    }
                }
                updateNotification();
            }
        });
    }

    /**
     * One downloader is kept per library ID and reused across start requests. Its item is replaced
     * with the instance just loaded, so the downloader works on the item that carries the new
     * listener.
     */
    private void startItemDownloading(MyLibraryItem item) {
        synchronized (downloadManager.activeItems) {
            MylibraryItemDownloader downloader = downloadManager.activeItems.get(item.getLibraryId());
            if (downloader == null) {
                downloader = new MylibraryItemDownloader(item, downloadManager.executor);
                downloadManager.activeItems.put(item.getLibraryId(), downloader);
            }
            downloader.item = item;
            downloader.sync();
        }
    }

    private void stopItemDownloading(MyLibraryItem item) {
        synchronized (downloadManager.activeItems) {
            MylibraryItemDownloader downloader = downloadManager.activeItems.get(item.getLibraryId());
            if (downloader != null) {
                // getAndSet(null) takes each task out atomically, so two stop requests cannot stop
                // the same task twice. The downloader stays in activeItems, so a later start
                // reuses it.
                downloader.stopTask(downloader.mainTask.getAndSet(null));
                downloader.stopTask(downloader.smartLayoutTask.getAndSet(null));
                downloader.stopTask(downloader.thumbnailTask.getAndSet(null));
                downloader.stopTask(downloader.zoomTask.getAndSet(null));
                downloader.stopTask(downloader.downloadTask.getAndSet(null));
                downloader.stopTask(downloader.wordIndexTask.getAndSet(null));
                TaskExecutor.Task pendingTask = downloader.firstPageTask.getAndSet(null);
                if (pendingTask != null) {
                    pendingTask.cancel();
                }
            }
        }
    }

    private final class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 carries the item's library ID for codes 3 and 4. Codes 1 and 2 use
            // msg.replyTo as the client messenger.
            switch (msg.what) {
                case 3:
                    startDownloading(msg.arg1, false);
                    break;
                case 4:
                    stopDownloading(msg.arg1);
                    break;
                case 1:
                    clients.add(msg.replyTo);
                    break;
                case 2:
                    clients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Volatile because item listeners and the common queue both call updateNotification. It is
     * null whenever the service is not in the foreground.
     */
    volatile NotificationCompat.Builder foregroundNotification = null;

    private void updateNotification() {
        try {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The first update while downloads run builds the ongoing notification and puts the
            // service in the foreground under ID 101. Later calls reuse the same builder.
            if (foregroundNotification == null) {
                Context context1 = getApplicationContext();
                Intent intent = PressReaderApplication.instance.getSharedState().splashIntent();
                intent.setAction("OPEN LIBRARY");
                PendingIntent pendingIntent = PendingIntent.getActivity(context1, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.evsanor.pressreader.android.channel")
                        .setContentTitle(getString(R.string.downloading_new_issue))
                        .setSmallIcon(android.R.drawable.stat_sys_download);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setOnlyAlertOnce(true);

                foregroundNotification = notificationBuilder;

                startForeground(101, foregroundNotification.build());
            }
            StringBuilder builder = new StringBuilder();
            List<MyLibraryItem> items = PressReaderApplication.instance.getMyLibrary().getItems();
            int max = 0;
            int count = 0;
            int done = 0;
            // Each item counts 100 toward the maximum, and its loadedPageCount adds to the
            // progress. For example, two downloading items at 30 and 50 give progress 80 of 200,
            // text "A, B" and number 2.
            for (MyLibraryItem item : items) {
                if (item.isDownloading() && !item.isReadOnly() && !item.isDownloaded()) {
                    if (done > 0) {
                        builder.append(", ");
                    }
                    count += item.loadedPageCount.get();
                    max += 100;
                    done++;
                    builder.append(item.getTitle());
                }
            }
            // When nothing is downloading, or the counts reach the maximum, the notification is
            // removed and the service leaves the foreground. The builder is cleared so the next
            // download rebuilds it.
            if (max > 0 && count < max && done > 0) {
                NotificationCompat.Builder progressBuilder = foregroundNotification;
                progressBuilder.setProgress(max, count, false);
                progressBuilder.setContentText(builder.toString()).setNumber(done);
                notificationManager.notify(101, foregroundNotification.build());
            } else {
                notificationManager.cancel(101);
                stopForeground(true);
                foregroundNotification = null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
