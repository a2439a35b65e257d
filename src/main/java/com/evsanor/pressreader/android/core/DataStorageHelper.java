/*
 * Chooses and maintains the app's storage locations. Static flags for whether external storage can
 * be read and written are refreshed from Environment when the registered media receiver sees a
 * mount or unmount, and each refresh is pushed to the registered StorageStateListeners.
 * getStorageDir combines those flags with the user's settings to pick external or internal
 * storage, and its result always ends in the configured app folder. The cache helpers prefer the
 * external cache. Background tasks on the application's common queue wait ten seconds and then
 * delete an old folder or cache content, and other helpers copy, delete and measure directories.
 */
package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class DataStorageHelper {

    private static BroadcastReceiver mediaReceiver;

    public static final String appFolderName = PressReaderApplication.instance.getAppConfig().getAppFolderName();
    /**
     * Both flags stay false until refreshStorageState runs, so registerMediaReceiver has to have
     * been called before getStorageDir can rely on them.
     */
    private static boolean externalReadable;
    private static boolean externalWritable;

    /**
     * Device models whose internal storage is the system root's media folder instead of the app's
     * files dir; they are matched exactly against Build.MODEL, so both spellings are listed.
     */
    private static final String[] rootMediaModels = new String[] {
        "NookColor",
        "NOOKColor",
        "LogicPD Zoom2",
    };

    /**
     * Listeners are called in the order they were added, and one added twice fires twice.
     */
    private static final List<StorageStateListener> storageListeners = new LinkedList<StorageStateListener>();

    public static boolean isExternalReadable() {
        return externalReadable;
    }

    public static boolean isExternalWritable() {
        return externalWritable;
    }

    public static StorageStateListener addStorageListener(StorageStateListener listener) {
        storageListeners.add(listener);
        return listener;
    }

    public static void removeStorageListener(StorageStateListener listener) {
        storageListeners.remove(listener);
    }

    public static interface StorageStateListener {
        public void onStorageStateChanged(boolean external, boolean writable);
    }

    public static void clearSessionData() {
        PressReaderApplication.instance.appInfo.clearDeviceId();
        PressReaderApplication.instance.appInfo.clearDeviceId();
        PressReaderApplication.instance.getSettings().clearAll();
    }

    /**
     * Probes each name first under /mnt/ and then under /storage/, and returns the absolute path
     * of the first directory that exists, or null when none does. Observable.from on a list emits
     * on the subscribing thread, so sdCard is set before subscribe returns and can be read right
     * after. Example: if only /storage/extSdCard exists, the six /mnt/ candidates and the four
     * /storage/ names before it fail, and "/storage/extSdCard" is returned.
     */
    public static String findExternalSdCard() {
        Observable<File> mntDirs = Observable.from(Arrays.asList(
                "ext_card",
                "external_sd",
                "ext_sd",
                "external",
                "extSdCard",
                "externalSdCard"
            )).map(new Func1<String, File>() {
            @Override public File call(String name) {
                return new File("/mnt/", name);
            }
        });
        Observable<File> storageDirs = Observable.from(Arrays.asList(
            "ext_card",
            "external_sd",
            "ext_sd",
            "external",
            "extSdCard",
            "externalSdCard"
        )).map(new Func1<String, File>() {
            @Override public File call(String name) {
                return new File("/storage/", name);
            }
        });
        final Holder<String> sdCard = new Holder<String>();
        Observable.concat(mntDirs, storageDirs).filter(new Func1<File, Boolean>() {
            @Override public Boolean call(File dir) {
                return dir.exists();
            }
        }).firstOrDefault(null).subscribe(new Action1<File>() {
            @Override public void call(File dir) {
                if (dir != null) {
                    sdCard.value = dir.getAbsolutePath();
                }
            }
        }).unsubscribe();
        return sdCard.value;
    }

    /**
     * Read-only media counts as readable but not writable, and any other state clears both flags.
     * Listeners are notified on every call, even when nothing changed.
     */
    static void refreshStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalReadable = externalWritable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalReadable = true;
            externalWritable = false;
        }
        else {
            externalReadable = externalWritable = false;
        }

        for (StorageStateListener listener : storageListeners) {
            listener.onStorageStateChanged(externalReadable, externalWritable);
        }
    }

    /**
     * The model check runs on every call and is not cached.
     */
    public static File getInternalStorageDir() {
        if (Arrays.asList(rootMediaModels).contains(android.os.Build.MODEL)) {
            return new File(Environment.getRootDirectory(), "media");
        }
        else {
            return PressReaderApplication.instance.getFilesDir();
        }
    }

    /**
     * Removes the app folder that sits directly under the external storage root.
     */
    public static void scheduleCleanupOldStorageDir() {
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("DataStorageHelper cleanupOldStorageDir") {

            final long delayMillis = 10000;

            @Override
            public void run() {
                File oldDir = null;
                File externalDir = Environment.getExternalStorageDirectory();
                if (externalDir != null) {
                    oldDir = new File(externalDir, appFolderName);
                    if (oldDir.exists()) {
                        try {
                            // The ten-second wait only happens when the folder exists, and an
                            // interrupt during it skips the delete.
                            if (delayMillis > 0) {
                                Thread.sleep(delayMillis);
                            }

                            FileUtils.deleteRecursively(oldDir);
                        }
                        catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
            }
        });
    }

    /**
     * The external branch is taken when the requested access is available or when the user has
     * turned off internal memory, so with useInternalMemory false external storage is chosen even
     * when it is unmounted. Inside that branch the external root is kept only if the user prefers
     * external storage and the app folder already exists there; otherwise the app-specific
     * external files dir is used, falling back to the root when that is null. Example: write=true,
     * writable=true and preferExternal=false give getExternalFilesDir(null)/appFolderName, created
     * if missing. Read-only calls never create the folder.
     */
    public static File getStorageDir(boolean write) {
        File dir = null;

        boolean preferExternal = PressReaderApplication.instance.getSettings().isPreferExternal();

        if ((write && externalWritable) || (!write && externalReadable) || !PressReaderApplication.instance.getSettings().useInternalMemory()) {
            dir = Environment.getExternalStorageDirectory();
            if (!preferExternal || !new File(dir, appFolderName).exists()) {
                dir = PressReaderApplication.instance.getExternalFilesDir(null);
            }

            if (dir == null) {
                dir = Environment.getExternalStorageDirectory();
            }
        }
        else {
            dir = getInternalStorageDir();
        }

        dir = new File(dir, appFolderName);
        if (write && !dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * A null or empty name returns the cache root and creates nothing; any other name is created
     * under the root on every call.
     */
    public static File getCacheSubdir(String subdir) {
        if (subdir == null || subdir.length() == 0)
            return getAppCacheDir();
        File dir = new File(getAppCacheDir(), subdir);
        dir.mkdirs();
        return dir;
    }

    /**
     * The external cache is used only when it exists, and any error while getting it falls back to
     * the internal cache dir.
     */
    static File getAppCacheDir() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            try {
                File cacheDir = PressReaderApplication.instance.getExternalCacheDir();
                if (cacheDir != null && cacheDir.exists())
                    return cacheDir;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return PressReaderApplication.instance.getCacheDir();
    }

    /**
     * Always on internal storage, whatever the user's external preference.
     */
    public static File getDataDir() {
        return new File(getInternalStorageDir(), appFolderName);
    }

    /**
     * Reports leftover data only when internal memory is in use and its app folder holds at least
     * one entry.
     */
    public static boolean hasDownloadedData() {
        if (!PressReaderApplication.instance.getSettings().useInternalMemory()) {
            return false;
        }

        File dataDir = getDataDir();
        return dataDir.exists() && dataDir.list().length > 0;
    }

    /**
     * Multiplies block count by block size. Before JELLY_BEAN_MR2 the int count is cast to long
     * first, because 2,000,000 blocks of 4096 bytes is 8,192,000,000, beyond the int range. A
     * missing dir gives 0.
     */
    public static long getTotalBytes(File dir) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (dir.exists()) {
                StatFs statFs = new StatFs(dir.getPath());
                return statFs.getBlockCountLong()
                    * statFs.getBlockSizeLong();
            }
            return 0L;

        }
        else {
            if (dir.exists()) {
                StatFs statFs = new StatFs(dir.getPath());
                return (long)statFs.getBlockCount()
                    * statFs.getBlockSize();
            }
            return 0L;
        }
    }

    /**
     * Works like getTotalBytes but counts the blocks available to apps, so the result can be lower
     * than the free space that root would see.
     */
    public static long getAvailableBytes(File dir) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (dir.exists()) {
                StatFs statFs = new StatFs(dir.getPath());
                return statFs.getAvailableBlocksLong()
                    * statFs.getBlockSizeLong();
            }
            return 0L;

        }
        else {
            if (dir.exists()) {
                StatFs statFs = new StatFs(dir.getPath());
                return (long)statFs.getAvailableBlocks()
                    * statFs.getBlockSize();
            }
            return 0L;
        }
    }

    /**
     * Moves rather than copies: each file is deleted after its bytes are written, and each
     * directory is deleted after its children, which only succeeds once they are all gone because
     * File.delete fails on a non-empty directory. Returns false for a missing source or a read or
     * write error, and in that case the source file is kept.
     */
    public static boolean copyRecursive(File fromFile, File toFile) {
        if (!fromFile.exists())
            return false;
        if (fromFile.isDirectory()) {
            if (!toFile.exists()) {
                toFile.mkdir();
            }
            String[] children = fromFile.list();
            if (children != null) {
                for (String child : children) {
                    copyRecursive(new File(fromFile, child), new File(toFile, child));
                }
            }
        }
        else {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(fromFile);
                out = new FileOutputStream(toFile);

                // Uses a 32 KB buffer; the loop ends when read returns -1 at end of file.
                byte[] buf = new byte[32768];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {}
                }
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {}
                }
            }
        }

        fromFile.delete();
        return true;
    }

    /**
     * Works depth-first, so children are removed before their directory.
     */
    public static void deleteRecursive(File root) {
        if (root.isDirectory()) {
            for (String child : root.list()) {
                deleteRecursive(new File(root, child));
            }
        }

        root.delete();
    }

    /**
     * Waits ten seconds on the common queue, then deletes every loose file at the top of the cache
     * dir whatever its age and passes the rest to clearOldFiles. An interrupt during the wait
     * cancels the whole cleanup.
     */
    public static void scheduleClearCache() {
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("DataStorageHelper clearCache") {
            final long delayMillis = 10000;

            @Override
            public void run() {
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }

                File cacheDir = getAppCacheDir();

                File[] children = cacheDir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isFile()) {
                            child.delete();
                        }
                    }
                }

                clearOldFiles(cacheDir);
            }
        });
    }

    /**
     * Walks the tree deleting stale files, then removes each directory left empty. This includes
     * the dir passed in, so the cache dir itself is deleted when it ends up empty.
     */
    static void clearOldFiles(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }

        if (dir.isFile()) {
            deleteIfStale(dir);
        }
        else {
            File[] children = dir.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        clearOldFiles(child);
                    }
                    else {
                        deleteIfStale(child);
                    }
                }
            }
        }

        if (dir.exists() && dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children == null || children.length == 0) {
                dir.delete();
            }
        }
    }

    // deletes files last modified more than a week ago
    private static void deleteIfStale(File file) {
        // The limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Because of Math.abs, a file dated
        // more than a week in the future is deleted too.
        if (file.isFile() && Math.abs(System.currentTimeMillis() - file.lastModified()) > (7L * 24 * 60 * 60 * 1000)) {
            file.delete();
        }
    }

    /**
     * Wipes and recreates the folder on every call, so files from an earlier call are lost. The
     * name is a dot followed by the package name, at the external storage root.
     */
    public static File getAttachmentDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), ".Attachment" + PressReaderApplication.instance.getPackageName());
        FileUtils.deleteRecursively(dir);
        dir.mkdirs();

        return dir;
    }

    public static void registerMediaReceiver() {
        mediaReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshStorageState();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: URI, so without this data scheme the filter would
        // not match them.
        filter.addDataScheme("file");

        PressReaderApplication.instance.registerReceiver(mediaReceiver, filter);

        // Sets the flags right away instead of waiting for the first broadcast.
        refreshStorageState();
    }
}
