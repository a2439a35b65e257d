/*
 * Sends each log message to logcat and, through a background thread, to a rotating set of files in
 * an internal "logs" directory. Callers on any thread add records to a shared pending list under
 * that list's monitor. The "Logger" thread started by the constructor waits on the same monitor
 * and drains the list into the FileHandler in arrival order. The constructor also installs a
 * default uncaught-exception handler, so a crash is queued as a SEVERE record before the earlier
 * crash handling runs. The static instance is built when the class is first used, so all of these
 * side effects happen at that moment.
 */
package com.evsanor.pressreader.android.core;

import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class AppLogger {

	/**
	 * Created during class initialisation, so the first reference to AppLogger creates the
	 * directory, opens the files and starts the writer thread.
	 */
	public static final AppLogger instance = new AppLogger();
	
	/**
	 * Stays null if opening the files fails; enqueueRecord then drops every record, while logcat
	 * output still works. LogExporter reads this field directly to flush it.
	 */
	FileHandler fileHandler;
	/**
	 * Shared between callers and the writer thread, and also serves as their monitor; every access
	 * is inside synchronized on this list.
	 */
	private List<LogRecord> pendingRecords = new ArrayList<LogRecord>();
	final File logDir = new File(DataStorageHelper.getInternalStorageDir(), "logs");
	
	public AppLogger() {
		
		// mkdir creates only the last directory level and its result is ignored; if the directory
		// is missing, the FileHandler constructor throws and the catch below leaves fileHandler
		// null.
		logDir.mkdir();
		
		try {
			// Pattern "log%g" with a 2*1024*1024 = 2097152 byte limit and 3 generations gives
			// log0, log1 and log2; when log0 fills, the files shift up and the oldest is dropped.
			// Append mode keeps earlier contents across restarts.
			fileHandler = new FileHandler(new File(logDir, "log%g").getAbsolutePath(), 2*1024*1024, 3, true);
			fileHandler.setFormatter(new SimpleFormatter());
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			public void uncaughtException(Thread thread, Throwable ex) {
				// The previous handler is restored first because the thread group's
				// uncaughtException falls back to the default handler. The crash therefore reaches
				// the earlier handler instead of re-entering this one.
				Thread.setDefaultUncaughtExceptionHandler(previousHandler);
				enqueueRecord(Level.SEVERE, "Error", Log.getStackTraceString(ex));
				ThreadGroup group = thread.getThreadGroup();
				group.uncaughtException(thread, ex);
			}
		});
		
		Thread logger = new Thread("Logger") {
			public void run() {
				while (true) {
					synchronized (pendingRecords) {
						try {
							// Waiting in a loop on the emptiness check guards against spurious
							// wakeups.
							while (pendingRecords.isEmpty()) {
								pendingRecords.wait();
							}
							// Drains the whole queue while holding the lock, so callers of
							// enqueueRecord block until the batch is written; remove(0) keeps
							// records in the order they were added.
							while (!pendingRecords.isEmpty()) {
								fileHandler.publish(pendingRecords.remove(0));
							}
						}
						catch (InterruptedException e) {
							// An interrupt ends the loop and with it the thread.
							break;
						}
					}
				}
			}
		};
		
		logger.start();
	}
	
	/**
	 * Zips and encrypts the logs to external storage when subscribed; emits the written file.
	 */
	@SuppressWarnings("unchecked")
	public final rx.Observable<File> exportLogFile() {
		// Rx runs the exporter each time the Observable is subscribed, on the subscribing thread
		// unless a scheduler is applied.
		return rx.Observable.create(new LogExporter(this));
	}

	public final void debug(String tag, String message) {
		Log.d(tag, message);
		enqueueRecord(Level.FINEST, tag, message);
	}
	
	public final void info(String tag, String message) {
		Log.i(tag, message);
		enqueueRecord(Level.INFO, tag, message);
	}
	
	public final void error(String tag, String message, Throwable t) {
		if (t != null) {
			Log.e(tag, message, t);
		}
		else {
			Log.e(tag, message);
		}
		
		// The file record keeps only the tag and message; the throwable goes to logcat alone.
		enqueueRecord(Level.SEVERE, tag, message);
	}
	
	public final void verbose(String tag, String message) {
		// Logcat output depends on the debug-mode setting, but the record is queued for the file
		// in every case.
		if (PressReaderApplication.instance.getSettings().isDebugMode()) {
			Log.d(tag, message);
		}
		
		enqueueRecord(Level.FINEST, tag, message);
	}
	
	private void enqueueRecord(Level level, String tag, String message) {
		if (fileHandler == null) {
			return;
		}
		
		synchronized (pendingRecords) {
			// Records are stored as "tag: message"; for example, tag "Net" with message "timeout"
			// gives "Net: timeout".
			pendingRecords.add(new LogRecord(level, tag+": "+message));
			// Wakes the writer thread waiting in run.
			pendingRecords.notifyAll();
		}
	}
}
