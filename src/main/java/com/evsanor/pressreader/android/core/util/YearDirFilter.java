/*
 * Folder filter for listFiles that picks old year folders to remove.
 */
package com.evsanor.pressreader.android.core.util;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Accepts the year folders (four digits, such as "2015") whose year is not among the years to keep.
 */
public final class YearDirFilter implements FileFilter {
    private final List<String> yearsToKeep;

    public YearDirFilter(List<String> yearsToKeep) {
        this.yearsToKeep = yearsToKeep;
    }

    @Override
    public boolean accept(File file) {
        // matches tests the whole name, so "2015" is accepted, while "20150", "15" and "2015a" are
        // not. Plain files are never accepted.
        return file.isDirectory() && file.getName().matches("\\d{4}") && !yearsToKeep.contains(file.getName());
    }
}
