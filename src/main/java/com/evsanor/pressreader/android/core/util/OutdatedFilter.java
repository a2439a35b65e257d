/*
 * Folder filter for listFiles that picks entries old enough to remove.
 */
package com.evsanor.pressreader.android.core.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files and folders not modified for more than 7 days.
 */
public final class OutdatedFilter implements FileFilter {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    /**
     * Fixed when the filter is created, so a filter kept for a later scan still uses the old
     * cutoff.
     */
    private final long oldestKept = System.currentTimeMillis() - MAX_AGE;

    @Override
    public boolean accept(File file) {
        return file.lastModified() < oldestKept;
    }
}
