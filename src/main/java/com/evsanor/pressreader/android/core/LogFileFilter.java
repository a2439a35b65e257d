/*
 * Accepts AppLogger's files log0, log1 and log2 for export and skips the ".lck" lock file that
 * FileHandler keeps beside them.
 */
package com.evsanor.pressreader.android.core;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {
	final LogExporter exporter;

	LogFileFilter(LogExporter exporter) {
		this.exporter = exporter;
	}

	public final boolean accept(File dir, String name) {
		return name.startsWith("log") && !name.contains("lck");
	}
}
