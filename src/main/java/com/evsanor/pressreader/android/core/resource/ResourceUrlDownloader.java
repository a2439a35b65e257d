/*
 * Downloads or copies the registered OnlineResource packages and unzips each into its directory,
 * reporting progress through an RxJava Observable that runs on the io scheduler. download caches
 * at most one observable per mode, important-only or full, in static fields. These are set back to
 * null when a run ends or fails, so a later call builds a new one. The work holds the lock on
 * OnlineResource.registry, refreshes the base urls, registers push, then walks the registry.
 * Installed versions and the last check time are kept in the "resource_url_downloader_settings"
 * preferences.
 */
package com.evsanor.pressreader.android.core.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.push.PushRegistrar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Downloads the registered online resources from their urls, or copies them
 * from the assets bundled with the app, and unpacks them.
 */

public final class ResourceUrlDownloader {

	private volatile boolean downloading = false;
	/**
	 * Cached observable for important-only runs, null when none is cached; volatile because the io
	 * thread resets it while callers read it.
	 */
	private static volatile Observable<DownloadProgress> importantDownload = null;
	private static volatile Observable<DownloadProgress> fullDownload = null;

	/**
	 * One instance is reused for every onNext of a run, so subscribers see the same object change.
	 * Before a transfer, downloaded counts visited registry entries against the registry size;
	 * during a transfer it counts bytes against the content length.
	 */
	public final static class DownloadProgress
	{
		public long downloaded;
		public long total;
	}
	
	/**
	 * Passed to WebServiceApi.updateBaseUrls when a subscription runs, not when download is
	 * called.
	 */
	public boolean localResource = false;

	/**
	 * Returns false at the first in-scope downloadable resource that is not available; with
	 * onlyImportant=true, non-important resources are ignored; an empty registry yields true.
	 */
	public static boolean isUpToDate(boolean onlyImportant) {
		for (OnlineResource r : OnlineResource.registry.values()) {
			if (r.isDownloadable()
					&& (r.important || !onlyImportant)
					&& !r.isAvailable())
				return false;
		}
		return true;
	}
	
	/**
	 * When the stored app version differs from versionName, or none is stored, the last check time
	 * is reset to 0 before the new version is recorded.
	 */
	public ResourceUrlDownloader() {
		String appVersion = PressReaderApplication.instance.appInfo.versionName;
		SharedPreferences sharedPreferences = PressReaderApplication.instance.getSharedPreferences(
				"resource_url_downloader_settings", Context.MODE_PRIVATE);
		String versionCheckedLastTime = sharedPreferences.getString("LAST_TIME_CHECKED_VERSION", "");
		if (!versionCheckedLastTime.equals(appVersion)) {
			saveLastCheckTime(0);
			sharedPreferences.edit().putString("LAST_TIME_CHECKED_VERSION", appVersion).apply();
		}
	}

	/**
	 * Returns the shared observable that downloads the resources (only the important
	 * ones if requested) and reports the progress.
	 */

	public final Observable<DownloadProgress> download(final boolean onlyImportant) {
		Log.d("ResourceUrlDownloader", "START download onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
		// && binds tighter than ||, so this reads "the requested mode has no cached observable".
		if (onlyImportant && importantDownload == null || !onlyImportant && fullDownload == null) {
			Observable<DownloadProgress> download = Observable.create(new Observable.OnSubscribe<DownloadProgress>() {
				@Override
				public final void call(Subscriber<? super DownloadProgress> subscriber) {
					Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " CALL onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
					// Holding the registry lock means an important run and a full run never walk
					// the resources at the same time.
					synchronized (OnlineResource.registry)
					{
						// Only important mode returns early; a full run always refreshes base urls
						// even when everything is available.
						if (onlyImportant && isUpToDate(onlyImportant)) {
							subscriber.onCompleted();
							Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " ONCOMPLETED !needDownload onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
							return;
						}
						try {
							boolean modified;
							// A failure here is swallowed and counts as not modified, which sends
							// every url to the bundled-asset path below.
							try {
								modified = WebServiceApi.updateBaseUrls(localResource);
							}
							catch (Throwable ex) {
								ex.printStackTrace();
								modified = false;
							}
							new PushRegistrar().register();
							
							SharedPreferences sharedPreferences = PressReaderApplication.instance.getSharedPreferences(
									"resource_url_downloader_settings", Context.MODE_PRIVATE);
							DownloadProgress resourceDownloadProgress = new DownloadProgress();
							resourceDownloadProgress.total = OnlineResource.registry.size();
							Iterator<OnlineResource> iterator = OnlineResource.registry.values().iterator();
							OnlineResource resourceUrl;
							while (iterator.hasNext()) {
								resourceUrl = iterator.next();
								// Incremented before the skip checks, so every visited entry
								// advances the count.
								resourceDownloadProgress.downloaded++;
								if (onlyImportant && !resourceUrl.important)
									continue;
								if (!resourceUrl.isDownloadable())
									continue;
								// Changed when compareVersions ranks the installed version below
								// title; title becomes the installed version after a successful
								// install.
								boolean versionChanged = OnlineResource.compareVersions(resourceUrl.version, resourceUrl.title) < 0;
								
								Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " RESOURCE onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource + " " + resourceUrl.key + ": versionChanged=" + versionChanged + ", resourceUrl.version=" + resourceUrl.version + ", resourceUrl.title=" + resourceUrl.title + ", resourceUrl.isAvailable()=" + resourceUrl.isAvailable());
								if (!versionChanged && resourceUrl.isAvailable())
									continue;

								// Names are tried in order; the break at the end means only the
								// first source that installs is used.
								urlLoop:for (String urlString: resourceUrl.names) {
									if (TextUtils.isEmpty(urlString))
										continue;
									URL url;
									InputStream downloadedInputStream = null;
									HttpURLConnection connection = null;
									int statusCode = 0;

									try {
										// modified picks the network for every url in this run,
										// otherwise bundled assets.
										if (modified) { // fetch the resource from the server
											url = new URL(urlString);
										connection =
											(HttpURLConnection) url.openConnection();
											statusCode = connection.getResponseCode();
											resourceDownloadProgress.total = connection.getContentLength();
											resourceDownloadProgress.downloaded = 0;
										}
										else { // otherwise take the copy from the assets of the app, looked up by the file name
											File fileName;

											try {
												url = new URL(urlString);
												fileName = new File(url.getFile());
												// Only the last path segment is used, so a url path
												// ending in "/a/b/res.zip" opens the asset
												// "resources/res.zip".
												downloadedInputStream = PressReaderApplication.instance.getAssets().open("resources/" + fileName.getName());
											}
											catch (Throwable ex) {
												// no bundled copy, the url is skipped below
											}
										}

										subscriber.onNext(resourceDownloadProgress);
										// In network mode the asset stream stays null, so only
										// status 200 goes on; in asset mode statusCode stays 0, so
										// only an opened asset goes on.
										if ((statusCode != HttpURLConnection.HTTP_OK) && (downloadedInputStream == null))
											continue;
									}
									catch (Exception e) {
										// Clearing the cache lets the next download call build a
										// fresh observable after this failure.
										subscriber.onError(e);
										if (onlyImportant) {
											importantDownload = null;
										}
										else {
											fullDownload = null;
										}
										
										return;
									}

									String tempFileName = resourceUrl.key;
									File tmpDir = DataStorageHelper.getCacheSubdir("temp");
									// The temporary archive lives in the cache "temp" subdirectory
									// and is deleted in the finally block whatever the outcome.
									File tempDownloadFile = File.createTempFile(tempFileName, "zip",
											tmpDir);
									String filename = tempDownloadFile.getAbsolutePath();

									try {
										if (connection != null) {
											BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
													new FileOutputStream(tempDownloadFile), 1024 * 20);
											byte[] buffer;
											int bufferLength;

											try {
												buffer = new byte[1024 * 2];
												InputStream connectionInputStream = connection.getInputStream();
												// Each chunk of up to 2048 bytes is written and
												// emitted as progress.
												while ((bufferLength = connectionInputStream.read(buffer)) >= 0) {
													bufferedOutputStream.write(buffer, 0, bufferLength);
													resourceDownloadProgress.downloaded = resourceDownloadProgress.downloaded + bufferLength;
													subscriber.onNext(resourceDownloadProgress);
												}

											}
											finally {
												// The file stream is closed and the connection
												// dropped even when reading fails.
												FileUtils
														.closeQuietly(bufferedOutputStream);
												connection.disconnect();
											}
										} else {
											FileUtils.copyStreamToFile(downloadedInputStream, filename);
										}

										
										FileUtils.unzipFile(tempDownloadFile, resourceUrl.getDirectory());
									} catch (IOException e) {
										// An asset copy failure is always reported as no space; a
										// network failure only when free bytes are below the
										// content length.
										long availableBytes = DataStorageHelper.getAvailableBytes(DataStorageHelper.getStorageDir(true));
										if (downloadedInputStream != null ||
												connection != null && availableBytes < connection.getContentLength()) { 
											subscriber.onError(new IOException(
												PressReaderApplication.instance.getString(R.string.dlg_no_space_on_device)));
										}
										else {
											subscriber.onError(e);
										}
										if (onlyImportant) {
											importantDownload = null;
										}
										else {
											fullDownload = null;
										}

										return;
									} finally {
										FileUtils.closeQuietly(downloadedInputStream);
										tempDownloadFile.delete();
										// applying css changes
										InputStream cssInputStream = null;
										try {
											cssInputStream = PressReaderApplication.instance.getAssets().open("resources/style-se-branding.css");
											FileUtils.writeStringToFile(
													FileUtils.readAllLines(cssInputStream).toString().replaceAll("color-brand#",
														PressReaderApplication.instance.getBaseContext().getString(R.color.pressreader_main_green).substring(3)), 
														new File(OnlineResource.onlineViewFiles.getDirectory(),
														"styles/style-se-branding.css"));
										} catch (Throwable e) {
											e.printStackTrace();
										}
										finally {
											if (cssInputStream != null) cssInputStream.close();
										}
									}

									// Only these two keys clear the WebView cache, and the task is
									// posted to the main handler so it runs on the main thread.
									if (resourceUrl.key.equals("online-view-files") ||
											resourceUrl.key.equals("dialogs")) {
										MainHandlerHolder.initMainHandler();
										MainHandlerHolder.mainHandler.post(new OnlineResource.ClearWebViewCacheTask(resourceUrl));
									}
									// The new version is kept both in memory and in preferences
									// under the resource key.
									resourceUrl.version = resourceUrl.title;
									sharedPreferences.edit().putString(resourceUrl.key,  resourceUrl.version).apply();
									break urlLoop;
								}
							}
							// Reached only when the whole loop finishes without an error return.
							saveLastCheckTime(System.currentTimeMillis());
							if (onlyImportant) {
								importantDownload = null;
							}
							else {
								fullDownload = null;
							}
						} catch (Exception ex){
							subscriber.onError(ex);
							if (onlyImportant) {
								importantDownload = null;
							}
							else {
								fullDownload = null;
							}
							return;
						}
						finally {
							if (onlyImportant) {
								importantDownload = null;
							}
							else {
								fullDownload = null;
							}
						}
						
						// Only the success path reaches onCompleted; every error path has already
						// called onError and returned.
						subscriber.onCompleted();
						Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " ONCOMPLETED onCompleted onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
					}
				}
			});
			// Each subscription runs the whole body again on an io thread.
			download = download.subscribeOn(Schedulers.io());
			if (onlyImportant) {
				importantDownload = download;				
			}
			else {
				fullDownload = download;
			}
			
		}
		
		Log.d("ResourceUrlDownloader", "END onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
		if (onlyImportant) {
			return importantDownload;
		}
		else {	
			return fullDownload;
		}
	}    

	/**
	 * Stores milliseconds under LAST_TIME_CHECKED; the constructor writes 0 here when the app
	 * version changes.
	 */
	public static void saveLastCheckTime(long timeStamp) {
		SharedPreferences sharedPreferences = PressReaderApplication.instance.getSharedPreferences(
				"resource_url_downloader_settings", Context.MODE_PRIVATE);
		sharedPreferences.edit().putLong("LAST_TIME_CHECKED", timeStamp).apply();
	}

}
