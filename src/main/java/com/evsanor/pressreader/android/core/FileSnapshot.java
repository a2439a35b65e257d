/*
 * Captures a file's lowercased absolute path, modification time and length once; a missing file
 * yields 0 for both numbers.
 */
package com.evsanor.pressreader.android.core;

import java.io.File;

public final class FileSnapshot {
    public final long lastModified;
    public final long length;
    public final String path;

    public FileSnapshot(File file) {
        this.path = file.getAbsolutePath().toLowerCase();
        this.lastModified = file.lastModified();
        this.length = file.length();
    }
}
