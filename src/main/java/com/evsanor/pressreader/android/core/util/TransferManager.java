package com.evsanor.pressreader.android.core.util;

import java.io.File;

/**
 * Housekeeping of the stored files.
 */
public final class TransferManager {

    /**
     * Deletes the files under dir last modified before the given time (milliseconds since the epoch)
     */
    public static void deleteOlderThan(File dir, long time) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteOlderThan(file, time);
            } else if (file.lastModified() < time) {
                file.delete();
            }
        }
    }
}
