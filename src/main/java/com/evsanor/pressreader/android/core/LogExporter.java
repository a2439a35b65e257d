/*
 * Runs once per subscription: it builds a zip in internal storage, encrypts it into a timestamped
 * file on external storage, and emits that file, or null on failure.
 */
package com.evsanor.pressreader.android.core;

import android.os.Environment;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import rx.Subscriber;

// Zips logcat output and the log files, then writes them encrypted to external storage
public final class LogExporter implements rx.Observable.OnSubscribe {

	final AppLogger logger;
	
	public LogExporter(AppLogger appLogger) {
		this.logger = appLogger;
	}
	
	@Override
	public final void call(Object o) {
		final Subscriber subscriber = (Subscriber) o;
		try {
			// Flushes buffered output so the files read below are current; records still queued in
			// AppLogger are not included.
			logger.fileHandler.flush();
			
			// Temporary plain zip, named by the current time in milliseconds.
			final File internalLogFile = new File(DataStorageHelper.getInternalStorageDir(), System.currentTimeMillis() + "");
			
			// Fallback cleanup only; the finally after encryption deletes the file anyway.
			internalLogFile.deleteOnExit();
			
			final ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(internalLogFile)));
			
			try {
				// -d dumps the current log and exits, so the stream ends; -v long gives each entry
				// a header line. Any failure here is printed, and the export continues with the
				// log files only.
				final Process process = Runtime.getRuntime().exec("logcat -d -v long");
				final BufferedInputStream bufferedInputStream = new BufferedInputStream(process.getInputStream());
				try {
					FileUtils.addStreamToZip(zipOutputStream, "system", bufferedInputStream);
					
				}
				finally {
					bufferedInputStream.close();
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			
			try {
				// list returns null if the directory cannot be read, which adds no file entries;
				// each entry is named after its file.
				final String[] names = logger.logDir.list(new LogFileFilter(this));
				if (names != null) {
					for (int i = 0, length = names.length; i < length; i++) {
						String name = names[i];
						final FileInputStream inputStream = new FileInputStream(new File(logger.logDir, name));
						try {
							FileUtils.addStreamToZip(zipOutputStream, name, inputStream);
						}
						finally {
							inputStream.close();
						}
					}
				}
			}
			finally {
				// Closing writes the end of the zip, so it has to finish before the file is
				// encrypted.
				zipOutputStream.close();
			}
			
			final File publicFile = new File(Environment.getExternalStorageDirectory(), "Logs_" + new Date().getTime());
			try {
				new StreamCrypto();
				// The device id is the encryption key, so decrypting needs the same id.
				final String key = PressReaderApplication.instance.appInfo.deviceId;
				FileInputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					inputStream = new FileInputStream(internalLogFile);
					outputStream = new FileOutputStream(publicFile);
					StreamCrypto.encrypt(inputStream, outputStream, key);
					outputStream.flush();
				}
				catch (Throwable t) {
					t.printStackTrace();
					// Rethrown so that the outer catch reports the failure as a null item.
					throw t;
				}
				finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					if (outputStream != null) {
						try {
							outputStream.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			finally {
				// Removes the plain zip whether or not encryption succeeded.
				internalLogFile.delete();
			}
			
			publicFile.deleteOnExit();
			
			subscriber.onNext(publicFile);
		}
		catch (Throwable t) {
			// Any failure is reported as a null item rather than an error, so subscribers must
			// check for null.
			subscriber.onNext((Object) null);
		}
	}
}
