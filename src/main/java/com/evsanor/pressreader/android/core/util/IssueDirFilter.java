/*
 * Folder filter for listFiles that picks issue folders to remove.
 */
package com.evsanor.pressreader.android.core.util;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Accepts the issue folders whose name is not among the issue folders to keep.
 */
public final class IssueDirFilter implements FileFilter {
    private final List<String> namesToKeep;

    public IssueDirFilter(List<String> namesToKeep) {
        this.namesToKeep = namesToKeep;
    }

    @Override
    public boolean accept(File file) {
        // Plain files are never accepted. Names must match an entry exactly, including case.
        return file.isDirectory() && !namesToKeep.contains(file.getName());
    }
}
