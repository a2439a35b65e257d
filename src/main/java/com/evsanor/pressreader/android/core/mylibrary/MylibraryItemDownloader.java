/*
 * Downloads one library issue in separate parts and records each finished part as a bit in the
 * item's status flags. sync first calls activate, which fetches an XML response from one of the
 * item's note URLs and fills the per-part URL lists and several item fields, then starts a
 * FileDownloadTask for each unfinished part. Each task is held in an AtomicReference slot and
 * installed with compareAndSet, so two concurrent callers cannot both submit the same part.
 * Progress listeners write volatile done/total counters that getProgress turns into a percentage,
 * and completion listeners validate archives, set flag bits, free slots or resubmit the same task.
 * After the PDF part completes, a task queued once renders page one to PNG files at scales fitted
 * to the screen.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.downloading.AdDownloader;
import com.evsanor.pressreader.android.core.downloading.FileDownloadTask;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.database.ExpungeTable;
import com.evsanor.pressreader.android.core.layout.PageLabel;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ep.odyssey.ImageLoader;
import ep.odyssey.PdfDocument;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The URL lists, task slots and counters persist across sync calls, so a repeated call continues
 * any work still held in a slot rather than starting it again.
 */
public final class MylibraryItemDownloader {

	/**
	 * The library entry being downloaded; every listener reads and updates flags through this
	 * reference.
	 */
	public MyLibraryItem				item;

	/**
	 * Runs the FileDownloadTasks; completion listeners resubmit their retries to this same
	 * executor.
	 */
	final TaskExecutor								executor;

	/**
	 * Filled by the XML listeners in activate. activate fetches again only while downloadUrls is
	 * empty, so once a response has supplied download URLs these lists are not added to again.
	 */
	final List<String> smartLayoutUrls = new ArrayList<String>();
	final List<String> thumbnailUrls = new ArrayList<String>();
	final List<String> zoomUrls = new ArrayList<String>();
	final List<String> downloadUrls				= new ArrayList<String>();
	final List<String> wordIndexUrls				= new ArrayList<String>();

	/**
	 * One slot per part, where null means no task is held. Tasks are installed with
	 * compareAndSet(null, task) so only one caller submits, and completion listeners clear the
	 * slot after setting the part's flag.
	 */
	public final AtomicReference<FileDownloadTask> mainTask = new AtomicReference<>();
	public final AtomicReference<FileDownloadTask> smartLayoutTask = new AtomicReference<>();
	public final AtomicReference<FileDownloadTask> thumbnailTask = new AtomicReference<>();
	public final AtomicReference<FileDownloadTask> zoomTask = new AtomicReference<>();
	public final AtomicReference<FileDownloadTask> downloadTask = new AtomicReference<>();
	/**
	 * Set by DownloadCompletion and never cleared in this class, so the first-page render is
	 * queued at most once per downloader.
	 */
	public final AtomicReference<TaskExecutor.Task> firstPageTask = new AtomicReference<>();

	/**
	 * Follows the same slot rule as the others; sync frees it when its task was cancelled.
	 */
	public final AtomicReference<FileDownloadTask> wordIndexTask = new AtomicReference<>();

	/**
	 * Written by the progress listeners on download threads and read by getProgress; volatile so
	 * readers see the latest writes. getProgress treats a total of 0 as a part whose size is not
	 * yet known.
	 */
	volatile long smartLayoutTotal;
	volatile long downloadUrlsTotal;
	volatile long thumbnailsTotal;
	volatile long zoomTotal;
	volatile long smartLayoutDone;
	volatile long downloadUrlsDone;
	volatile long thumbnailsDone;
	volatile long zoomDone;
	volatile long wordIndexTotal;
	volatile long wordIndexDone;

	/**
	 * Stores the references only; no work starts until sync is called.
	 */
	public MylibraryItemDownloader(MyLibraryItem item, TaskExecutor executor) {
		super();
		this.item = item;
		this.executor = executor;
	}

	// Status flag bits: 4 cover thumbnail, 8 smart layout, 0x10 page thumbnails, 0x20 zooms,
	// 0x40 page list, 0x80 pdf, 0x200 word index, 0x400 articles extracted.
	public final void sync() {
		// Runs first so the URL lists used below are filled. When offline, with no note URLs, or
		// with download URLs already present, it makes no request.
		activate();

		// A part stopped on mobile data (Wi-Fi only) cancelled its task; its slot is freed to start it again.
		for (AtomicReference<FileDownloadTask> slot : Arrays.asList(mainTask, smartLayoutTask, wordIndexTask, thumbnailTask, downloadTask, zoomTask)) {
			FileDownloadTask task = slot.get();
			// compareAndSet rather than set, so a slot that another thread has meanwhile filled
			// with a new task is left alone.
			if (task != null && task.cancelled.get())
				slot.compareAndSet(task, null);
		}

		// Cover thumbnail part: skipped when bit 4 is already set or a cover task is still held.
		if ((item.getStatusFlags() & 4) != 0 || mainTask.get() != null) {
		} else {
			// With no base URLs for the service, no cover task is made, but the rest of sync still
			// runs.
			List<String> baseUrls = WebServiceApi.getThumbnailUrls(ServiceRegistry.getByName(item.getServiceName()));
			if (baseUrls == null || baseUrls.size() == 0) {
			} else {
				// Snaps the widget width dimension to a supported image width before putting it in
				// the query.
				int px = ImageLoaderManager.ImageSizes.snapToWidth(PressReaderApplication.instance.getResources().getDimensionPixelSize(
						R.dimen.widget_mylibrary_width));
				List<String> urls = new ArrayList<String>(baseUrls);
				// Every base URL gets the same query suffix. For example, an extraInfo of "7"
				// appends "&ver=7", while an empty or "0" extraInfo adds no ver parameter.
				String urlSuffix = String.format(Locale.US, "?cid=%s&page=1&date=%s&v=%d&width=%d", item.getYear(), item.getDateString(), item.getEditionNumber(), px);
				if (!TextUtils.isEmpty(item.extraInfo) && !"0".equals(item.extraInfo))
					urlSuffix += "&ver=" + item.extraInfo;
				for (int i = 0; i < urls.size(); ++i) {
					urls.set(i, urls.get(i) + urlSuffix);
				}

				FileDownloadTask task = new FileDownloadTask(10, urls, item.getThumbnailDir())
						.setCompletionListener(new MainCompletion(this));

				// If another caller already installed a cover task, this one is dropped without
				// being submitted.
				if (mainTask.compareAndSet(null, task)) {
					executor.submit(task);
				}
			}
		}

		// Read-only items and items still flagged new stop after the cover. MainCompletion clears
		// isNew when the cover arrives, so a later sync goes on to the other parts.
		if (item.isReadOnly())
			return;

		if (item.isNew)
			return;

		// Smart layout is fetched only for trial items with bit 8 clear; every other case goes to
		// the else branch, which sets the articles-extracted bit 0x400 and republishes progress.
		if ((item.getStatusFlags() & 8) == 0 && item.isTrial) {
			if (smartLayoutUrls.size() > 0) {
				if (smartLayoutTask.get() == null) {
					final File file = item.getLayoutDir();
					FileDownloadTask task = new FileDownloadTask(10, smartLayoutUrls, file)
							.setProgressListener(new SmartLayoutProgress(this))
							.setCompletionListener(new ZipCompletion(this, file));

					if (smartLayoutTask.compareAndSet(null, task)) {
						if (smartLayoutUrls.size() > 0) {
							executor.submit(task);
						} else {
							continueSmartLayout();
						}
					}
				}
			} else {
				// With no layout URLs, a zip holding one empty LOG entry is written at the layout
				// path if nothing exists there, and the part is then marked done.
				File file = item.getLayoutDir();
				if (!file.exists()) {
					try {
						ZipOutputStream os = new ZipOutputStream(new FileOutputStream(file));
						os.putNextEntry(new ZipEntry("LOG"));
						os.closeEntry();

						os.flush();
						os.close();
					} catch (IOException e) {
						// A write failure is only printed; bit 8 is still set below.
						e.printStackTrace();
					}
				}
				item.changeStatusFlags(8, 0);
				item.updateStatusFlags();
			}
		} else {
			// Reached both when bit 8 is already set and for items that are not trial items.
			item.changeStatusFlags(0x400, 0);
			item.updateStatusFlags();

			item.updateLoadedPages(getProgress(), true);
		}

		// The word index follows the same pattern for trial items with bit 0x200 clear, and an
		// empty URL list marks the part done at once.
		if ((item.getStatusFlags() & 0x200) == 0 && item.isTrial) {
			if (wordIndexUrls.size() > 0) {
				if (wordIndexTask.get() == null) {
					final File file = item.getIndexDir();
					FileDownloadTask task = new FileDownloadTask(5, wordIndexUrls, file)
							.setProgressListener(new WordIndexProgress(this))
							.setCompletionListener(new WordIndexCompletion(this, file));

					if (wordIndexTask.compareAndSet(null, task)) {
						if (wordIndexUrls.size() > 0) {
							executor.submit(task);
						} else {
							continueWordIndex();
						}
					}
				}
			} else {
				item.changeStatusFlags(0x200, 0);
				item.updateStatusFlags();
			}
		}

		// Page thumbnails are not limited to trial items. The task is installed even with an empty
		// URL list, in which case continueThumbnails hands off to checkAndResume to activate
		// again.
		if ((item.getStatusFlags() & 0x10) == 0 && thumbnailTask.get() == null) {
			final File file = item.getPagesDir();
			FileDownloadTask task = new FileDownloadTask(5, thumbnailUrls, file)
					.setProgressListener(new ThumbnailProgress(this))
					.setCompletionListener(new ThumbnailCompletion(this, file));

			if (thumbnailTask.compareAndSet(null, task)) {
				if (thumbnailUrls.size() > 0) {
					executor.submit(task);
				} else {
					continueThumbnails();
				}
			}
		}

		// With PDF support, the PDF replaces zooms as the last part; a set 0x80 bit ends sync
		// because nothing follows it.
		if (PressReaderApplication.isPdfSupported()) {

			if ((item.getStatusFlags() & 0x80) != 0)
				return;

			if (downloadTask.get() == null) {
				final File file = item.getPdfDir();
				FileDownloadTask task = new FileDownloadTask(5, downloadUrls, file)
						.setProgressListener(new DownloadProgress(this))
						.setCompletionListener(new DownloadCompletion(this));

				if (downloadTask.compareAndSet(null, task)) {
					if (downloadUrls.size() > 0) {
						executor.submit(task);
					} else {
						continueDownloads();
					}
				}
			}
		} else {
			// Without PDF support, zoom images are the last part, tracked by bit 0x20.
			if ((item.getStatusFlags() & 0x20) == 0 && zoomTask.get() == null) {
				final File file = item.getZoomsDir();
				FileDownloadTask task = new FileDownloadTask(1, zoomUrls, file)
						.setProgressListener(new ZoomProgress(this))
						.setCompletionListener(new ZoomCompletion(this, file));

				if (zoomTask.compareAndSet(null, task)) {
					if (zoomUrls.size() > 0) {
						executor.submit(task);
					} else {
						continueZoom();
					}
				}
			}
		}
	}

	/**
	 * A null task is ignored. The cancelled task stays in its slot until the next sync frees it.
	 */
	public final void stopTask(FileDownloadTask task) {
		if (task != null) {
			executor.cancel(task);
		}
	}

	/**
	 * Called when a part's task was installed with no URLs. It resubmits the slot's task with the
	 * current list or, if the list is still empty, asks checkAndResume to activate again. It
	 * returns at once when the slot is empty, for example after the part has completed.
	 */
	final void continueSmartLayout() {
		FileDownloadTask task = smartLayoutTask.get();
		if (task == null)
			return;

		if (smartLayoutUrls.size() > 0) {
			executor.submit(task.setUrls(smartLayoutUrls));
		} else {
			checkAndResume();
		}
	}

	/**
	 * Same resume rule as continueSmartLayout, for page thumbnails.
	 */
	final void continueThumbnails() {
		FileDownloadTask task = thumbnailTask.get();
		if (task == null)
			return;

		if (thumbnailUrls.size() > 0) {
			executor.submit(task.setUrls(thumbnailUrls));
		} else {
			checkAndResume();
		}
	}

	/**
	 * Same resume rule as continueSmartLayout, for zoom images.
	 */
	final void continueZoom() {
		FileDownloadTask task = zoomTask.get();
		if (task == null)
			return;

		if (zoomUrls.size() > 0) {
			executor.submit(task.setUrls(zoomUrls));
		} else {
			checkAndResume();
		}
	}

	/**
	 * Same resume rule as continueSmartLayout, for the word index.
	 */
	final void continueWordIndex() {
		FileDownloadTask task = wordIndexTask.get();
		if (task == null)
			return;

		if (wordIndexUrls.size() > 0) {
			executor.submit(task.setUrls(wordIndexUrls));
		} else {
			checkAndResume();
		}
	}

	/**
	 * Same resume rule as continueSmartLayout, for the PDF files.
	 */
	final void continueDownloads() {
		FileDownloadTask task = downloadTask.get();
		if (task == null)
			return;

		if (downloadUrls.size() > 0) {
			executor.submit(task.setUrls(downloadUrls));
		} else {
			checkAndResume();
		}
	}

	/**
	 * Runs activate on an IO thread and, if it reports success, tries every part again on a
	 * computation thread. Each continue method ignores a part whose slot is empty, and an error
	 * from activate is only printed.
	 */
	private void checkAndResume() {
		Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public final void call(Subscriber<? super Boolean> subscriber) {
				boolean activated = activate();
				subscriber.onNext(activated);
			}
		}).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(new Action1<Boolean>() {
			@Override
			public final void call(Boolean activated) {
				if (activated) {
					continueSmartLayout();
					continueWordIndex();
					continueThumbnails();
					continueDownloads();
					continueZoom();
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public final void call(Throwable t) {
				t.printStackTrace();
			}
		});
	}

	/**
	 * Returns true after a successful fetch, or, without fetching, when downloadUrls is already
	 * non-empty. Otherwise one note URL is fetched and parsed with SAX listeners that fill the URL
	 * lists and item fields, and the item is saved. The method is synchronized, so a second caller
	 * waits and then sees the lists the first caller filled.
	 */
	synchronized final boolean activate() {
		boolean result = false;
		if (!NetworkUtils.isConnected() || item.notes.isEmpty() || !downloadUrls.isEmpty()) {
			result = !downloadUrls.isEmpty();
		} else {
			// Picks one note uniformly at random; for example, with three notes each one is chosen
			// about a third of the time. An empty pick cancels the download and returns false.
			String url = item.notes.get(new Random().nextInt(item.notes.size()));
			if (url.isEmpty()) {
				item.cancelDownload();
			} else {
				RootElement root = new RootElement("http://tempuri.org/", "ActivationResponse");

				root.getChild("http://tempuri.org/", "StatusCode").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// An ActivationFailed status notifies the item's callback, if there is
						// one, before the issue is deleted.
						if (body.equals("ActivationFailed")) {
							if (item.callback != null) {
								item.callback.onChanged();
							}

							item.deleteIssue();
						}
					}
				});

				root.getChild("http://tempuri.org/", "Certificate").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						item.sourceName = body;
					}
				});

				root.getChild("http://tempuri.org/", "Issue").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						item.issueId = body;
					}
				});

				root.getChild("http://tempuri.org/", "EncryptionType").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Integer.valueOf throws NumberFormatException on a non-numeric body.
						item.pageDisplayMode = Integer.valueOf(body);
					}
				});

				root.getChild("http://tempuri.org/", "ExpirationDate").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// A malformed date is printed, and publicationDate keeps its previous
						// value.
						try {
							SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							item.publicationDate = parser.parse(body);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});

				root.getChild("http://tempuri.org/", "LayoutVersion").setEndTextElementListener(new LayoutVersionListener(this));

				// ExpungeID always overwrites the holder, while ExpungeVersion fills it only when
				// it is empty, so a non-empty ExpungeID wins in either element order. The result
				// becomes extraInfo, which sync sends as the ver parameter.
				final Holder<String> expungeHolder = new Holder<>();
				root.getChild("http://tempuri.org/", "ExpungeVersion").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						if (TextUtils.isEmpty(expungeHolder.value))
							expungeHolder.value = body;
					}
				});

				root.getChild("http://tempuri.org/", "ExpungeID").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						expungeHolder.value = body;
					}
				});

				// Any body other than the exact text "true" stores false.
				root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						item.preview = "true".equals(body);
					}
				});

				// Each Url child appends to its list, and the lists are not cleared before
				// parsing.
				root.getChild("http://tempuri.org/", "DownloadUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						downloadUrls.add(body);
					}
				});

				root.getChild("http://tempuri.org/", "WordIndexUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						wordIndexUrls.add(body);
					}
				});

				root.getChild("http://tempuri.org/", "SmartLayoutUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						smartLayoutUrls.add(body);
					}
				});

				root.getChild("http://tempuri.org/", "ThumbnailUrlsByWidth").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						thumbnailUrls.add(body);
					}
				});

				root.getChild("http://tempuri.org/", "ZoomUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						zoomUrls.add(body);
					}
				});

				// Pages are parsed only while bit 0x40 is clear; otherwise pageList stays null and
				// the check below is skipped.
				Page.PageListParser pageList = null;
				if ((item.getStatusFlags() & 0x40) == 0) {
					pageList = Issue.createParser(item, "http://tempuri.org/",
							root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "Pages"));
				}

				// Stored expunges for the item are removed before the response is parsed.
				ExpungeTable.deleteExpunges(item);
				new PageLabel.LabelParser(item, "http://tempuri.org/",
						root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "Expunges"));
				try {
					// All the listeners above run inside this call. On failure the method returns
					// false without saving the item, but fields that listeners already set stay on
					// the item.
					HttpRequestHelper.fetchXml(url, root.getContentHandler());
				} catch (AssertionError ae) {
					ae.printStackTrace();
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				item.extraInfo = expungeHolder.value;

				// Bit 0x40 is set only when at least one page was parsed, so an empty Pages
				// element leaves it clear and the next activation parses pages again.
				if (pageList != null && (pageList.pages != null ? pageList.pages.size() : 0) > 0) {
					item.changeStatusFlags(0x40, 0);
					item.updateStatusFlags();
				}

				// Persists the fields filled by the listeners.
				MyLibraryItemDbAdapter.updateItem(item);
				result = true;

			}
		}
		return result;
	}

	/**
	 * On success it starts ad downloads when the item has extra data, marks the cover done, keeps
	 * a new item offline and frees the slot. On failure it resubmits the same task unless the slot
	 * is empty or the task was cancelled.
	 */
	final class MainCompletion implements FileDownloadTask.CompletionListener {
		final MylibraryItemDownloader	owner;

		MainCompletion(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onComplete(boolean complete) {
			if (complete) {

				// An ad failure is printed and does not stop the cover from being marked done.
				if (owner.item.itemExtra != null)
					try {
						AdDownloader.getInstance().downloadAds(owner.item);
					} catch (Exception e) {
						e.printStackTrace();
					}

				owner.item.changeStatusFlags(4, 0);
				if (owner.item.isNew) {
					owner.item.keepOffline();
					owner.item.isNew = false;
				}
				owner.item.updateStatusFlags();
				owner.item.updateLoadedPages(owner.getProgress(), true);
				owner.mainTask.set(null);
			} else {
				FileDownloadTask task = owner.mainTask.get();
				if (task == null || task.cancelled.get())
					return;
				owner.executor.submit(task);
			}
		}
	}

	/**
	 * Progress listeners publish interim progress with false; completion listeners pass true.
	 */
	final class SmartLayoutProgress implements FileDownloadTask.ProgressListener {
		final MylibraryItemDownloader	owner;

		SmartLayoutProgress(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onProgress(long done, long total) {
			owner.smartLayoutDone = done;
			owner.smartLayoutTotal = total;
			owner.item.updateLoadedPages(owner.getProgress(), false);
		}
	}

	/**
	 * A finished download must also pass isZipValid. A bad file is deleted and its done counter
	 * reset before the same task is resubmitted. On success the slot is freed and article
	 * extraction is queued on the common queue.
	 */
	final class ZipCompletion implements FileDownloadTask.CompletionListener {
		final MylibraryItemDownloader	owner;
		final File						file;

		ZipCompletion(MylibraryItemDownloader owner, File file) {
			super();
			this.owner = owner;
			this.file = file;
		}

		@Override
		public void onComplete(boolean complete) {
			if (complete) {
				if (owner.item.isZipValid(file)) {
					owner.item.changeStatusFlags(8, 0);
					owner.item.updateStatusFlags();
					owner.item.updateLoadedPages(owner.getProgress(), true);
					owner.smartLayoutTask.set(null);

					ArticleExtractTask searchRunnable = new ArticleExtractTask(owner, "MylibraryItemDownloader searchRunnable");
					PressReaderApplication.instance.getCommonQueue().submit(searchRunnable);
					return;
				} else {
					file.delete();
					owner.smartLayoutDone = 0;
				}
			}

			// Reached for an incomplete download and for an invalid zip; an empty slot or a
			// cancelled task stops the retries.
			FileDownloadTask task = owner.smartLayoutTask.get();
			if (task == null || task.cancelled.get())
				return;
			owner.executor.submit(task);
		}
	}

	/**
	 * Passes bits 8, 1 and 0x200 as the second argument of changeStatusFlags, deletes the layout
	 * and index files if present, then has the search database index the issue again.
	 */
	static void clearDownloadState(MylibraryItemDownloader owner) {
		owner.item.changeStatusFlags(0, 8 | 1 | 0x200);
		File layout = owner.item.getLayoutDir();
		if (layout.exists()) layout.delete();
		File index = owner.item.getIndexDir();
		if (index.exists()) index.delete();
		
		PressReaderApplication.instance.getSearchDatabase().indexIssue(owner.item);
	}

	/**
	 * Stores the LayoutVersion body as trialPageCount; Integer.parseInt throws on non-numeric
	 * text. With clearOnChange set, a value that differs from the previous one clears the layout
	 * and index state.
	 */
	final class LayoutVersionListener implements EndTextElementListener {
		final MylibraryItemDownloader	owner;
		final boolean clearOnChange;

		LayoutVersionListener(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
			clearOnChange = false;
		}

		@Override
		public void end(String body) {
			int prev = owner.item.trialPageCount;
			owner.item.trialPageCount = Integer.parseInt(body);
			
			if (clearOnChange && prev != owner.item.trialPageCount) {
				clearDownloadState(owner);
			}
		}
	}

	/**
	 * Walks every article of the loaded issue through the search database, then sets bit 0x400.
	 */
	final class ArticleExtractTask extends TaskExecutor.Task {
		final MylibraryItemDownloader	owner;

		ArticleExtractTask(MylibraryItemDownloader owner, String name) {
			super(name);
			this.owner = owner;
		}

		@Override
		public final void run() {
			Issue issue = Issue.load(owner.item);
			try {
				// Holds the keys of articles reached as links from earlier articles; an article
				// whose key is already here is skipped.
				List<String> keysMap = new ArrayList<>();
				for (Page page : issue.getPages()) {
					if (page == null || page.articles == null || page.articles.isEmpty())
						continue;
					for (Article article : page.articles) {
						if (article == null || 
								keysMap.contains(article.getKey()))
							continue;
						
						List<Article> linked = article.getLinkedArticles(true);
						for (Article lnk : linked) {
							if (!keysMap.contains(lnk.getKey())) {
								keysMap.add(lnk.getKey());
							}
						}
						
						PressReaderApplication.instance.getSearchDatabase().getArticleTime(article);
					}
				}
				
				// Set only after every page has been walked; an exception leaves bit 0x400 clear.
				owner.item.changeStatusFlags(0x400, 0);
				owner.item.updateStatusFlags();
				owner.item.updateLoadedPages(owner.getProgress(), true);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	final class ThumbnailProgress implements FileDownloadTask.ProgressListener {
		final MylibraryItemDownloader	owner;

		ThumbnailProgress(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onProgress(long done, long total) {
			owner.thumbnailsDone = done;
			owner.thumbnailsTotal = total;
			owner.item.updateLoadedPages(owner.getProgress(), false);
		}
	}

	/**
	 * Validates the thumbnail archive. A valid one sets 0x10 and frees the slot; an invalid one is
	 * deleted before the task is resubmitted.
	 */
	final class ThumbnailCompletion implements FileDownloadTask.CompletionListener {
		final MylibraryItemDownloader	owner;
		final File						file;

		ThumbnailCompletion(MylibraryItemDownloader owner, File file) {
			super();
			this.owner = owner;
			this.file = file;
		}

		@Override
		public void onComplete(boolean complete) {
			if (complete) {
				if (owner.item.isZipValid(file)) {
					owner.item.changeStatusFlags(0x10, 0);
					owner.item.updateStatusFlags();
					owner.item.updateLoadedPages(owner.getProgress(), true);
					owner.thumbnailTask.set(null);
					return;
				} else {
					file.delete();
					owner.thumbnailsDone = 0;
				}
			}
			FileDownloadTask task = owner.thumbnailTask.get();
			if (task == null)
				return;

			owner.executor.submit(task);
		}
	}

	final class ZoomProgress implements FileDownloadTask.ProgressListener {
		final MylibraryItemDownloader	owner;

		ZoomProgress(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onProgress(long done, long total) {
			owner.zoomDone = done;
			owner.zoomTotal = total;
			owner.item.updateLoadedPages(owner.getProgress(), false);
		}
	}

	/**
	 * Same validation and retry pattern as ZipCompletion for zoom images, setting bit 0x20.
	 */
	final class ZoomCompletion implements FileDownloadTask.CompletionListener {
		final MylibraryItemDownloader	owner;
		final File						file;

		ZoomCompletion(MylibraryItemDownloader owner, File file) {
			super();
			this.owner = owner;
			this.file = file;
		}

		@Override
		public void onComplete(boolean complete) {
			if (complete) {
				if (owner.item.isZipValid(file)) {
					owner.item.changeStatusFlags(0x20, 0);
					owner.item.updateStatusFlags();
					owner.zoomTask.set(null);
					return;
				} else {
					file.delete();
					owner.zoomDone = 0;
				}
			}
			FileDownloadTask task = owner.zoomTask.get();
			if (task == null || task.cancelled.get())
				return;
			owner.executor.submit(task);
		}
	}

	final class DownloadProgress implements FileDownloadTask.ProgressListener {
		final MylibraryItemDownloader	owner;

		DownloadProgress(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onProgress(long done, long total) {
			owner.downloadUrlsDone = done;
			owner.downloadUrlsTotal = total;
			owner.item.updateLoadedPages(owner.getProgress(), false);
		}
	}

	/**
	 * The PDF download is not zip-validated. Completion sets 0x80 and frees the slot, then queues
	 * FirstPageTask unless one was already created.
	 */
	final class DownloadCompletion implements FileDownloadTask.CompletionListener {
		final MylibraryItemDownloader	owner;

		DownloadCompletion(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onComplete(boolean complete) {
			if (complete) {
				owner.item.changeStatusFlags(0x80, 0);
				owner.item.updateStatusFlags();
				owner.item.updateLoadedPages(owner.getProgress(), true);
				owner.downloadTask.set(null);
				
				TaskExecutor.Task spacer = owner.firstPageTask.get();
				if (spacer != null)
					return;
				
				spacer = new FirstPageTask(owner, "Generate first page");
				// compareAndSet stops two completions from both queuing the render.
				if (owner.firstPageTask.compareAndSet(null, spacer)) {
					PressReaderApplication.instance.getCommonQueue().submit(spacer);
				}
				
				return;
			}
			FileDownloadTask task = owner.downloadTask.get();
			if (task == null || task.cancelled.get())
				return;
			owner.executor.submit(task);
		}
	}

	/**
	 * Renders page one at a portrait fit-to-width scale and, on large screens, also at a landscape
	 * scale, with each render cached as a PNG file.
	 */
	final class FirstPageTask extends TaskExecutor.Task {
		final MylibraryItemDownloader	owner;

		FirstPageTask(MylibraryItemDownloader owner, String name) {
			super(name);
			this.owner = owner;
		}

		@Override
		public final void run() {
			// The document is opened with the app's device id and key and the item's cover URL.
			ImageLoader imgLoader = new ImageLoader();
			imgLoader.document = new PdfDocument(owner.item, PressReaderApplication.instance.appInfo.deviceId,
					PressReaderApplication.instance.appInfo.deviceKey, owner.item.coverUrl);
			try {
				WindowManager wm = (WindowManager) PressReaderApplication.instance.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				
				// A document with no pages ends the task; finally still releases the loader.
				if (imgLoader.document.getPageCount() <= 0)
					return;
				
				int w = (int) imgLoader.document.getPageWidth(1);
				int h = (int) imgLoader.document.getPageHeight(1);
				if (h <= 0 || h <= 0)
					return;
				
				int rh = DisplayUtils.getNavigationBarHeight();
				
				// Uses the shorter screen side, counting the navigation bar in the height. For
				// example, widthPixels 1080, heightPixels 1794 and a 126 px bar give min(1920,
				// 1080) = 1080, so a 600 px wide page renders at scale 1.8 as page-180.
				int screenW = Math.min(metrics.heightPixels + rh, metrics.widthPixels);
				if (w <= 0)
					return;
				float scale = ((float) screenW / w);
				renderPage(owner, scale, imgLoader);
				
				// Large screens get a second render, sized for landscape.
				if (DisplayUtils.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					boolean combined = PressReaderApplication.instance.getSettings().isDoublePageEnabled(owner.item.getYear());
					if (!combined) {
						// Height taken by the status bar, navigation bar and app bars. In full
						// screen it counts only before KitKat; otherwise it also adds the action
						// bar, the section slider and 4 px.
						int statusBarH = 0;
						if (PressReaderApplication.instance.getSettings().isFullScreen()){
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
								statusBarH = DisplayUtils.getStatusBarHeight() + rh;
							}
						} else {
							statusBarH = rh + 4
									+ PressReaderApplication.instance.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material)
									+ PressReaderApplication.instance.getResources().getDimensionPixelSize(
											R.dimen.slider_sections_height)
								+ DisplayUtils.getStatusBarHeight();
						}
						
						// For example, with a short side of 1200, a long side of 1920, 200 px of
						// bars and a 600x800 page: hScale = 1000/800 = 1.25 and wScale = 1920/1200
						// = 1.6, so two pages side by side render at 1.25.
						int portraitH = Math.min(metrics.heightPixels + rh, metrics.widthPixels) - statusBarH;
						float hScale = (float) portraitH / h;

						screenW = Math.max(metrics.heightPixels + rh, metrics.widthPixels);
						float wScale = ((float) screenW / (w*2));
						scale = Math.min(hScale, wScale);
					} else {
						// For example, a long side of 1920 and a page 600 wide give scale 3.
						screenW = Math.max(metrics.heightPixels + rh, metrics.widthPixels);
						// whole-number scale (integer division)
						scale = screenW / w;
					}
					renderPage(owner, scale, imgLoader);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				return;
			} finally {
				// Runs on every path, including the early returns above.
				imgLoader.release();
			}
		}
	}

	/**
	 * Draws page one of the open document at the given scale and saves it as a PNG file; any
	 * failure is printed and nothing is returned.
	 */
	static void renderPage(MylibraryItemDownloader owner, float scale, ImageLoader imgLoader) {
		// The name holds the scale in hundredths, so 1.25 gives page-125. An existing non-empty
		// file means this scale was already rendered.
		File imageFile = new File(owner.item.getSubDir("/pdfcache/1"), String.format(Locale.US, "page-%.0f", scale * 100));
		if (imageFile.exists() && imageFile.length() > 0)
			return;
		
		int w = (int) (imgLoader.document.getPageWidth(1) * scale);
		int h = (int) (imgLoader.document.getPageHeight(1) * scale);

		try {
			// Catching Throwable also covers an OutOfMemoryError from a large bitmap.
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(Color.WHITE);
			int bgColor = owner.item.getIssueType() > 0 ? owner.item.getIssueType() - 0x1000000 : Color.WHITE;
			// When rendering reports failure, nothing is written.
			if (!imgLoader.document.renderPageToBitmapWithBackground(bmp, 1, scale, scale, bgColor))
				return;
			
			try {
				// Creates the cache directory on first use.
				imageFile.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(imageFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
				bmp.recycle();
				return;
			} catch (Throwable t) {
				t.printStackTrace();
				return;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
	}

	final class WordIndexProgress implements FileDownloadTask.ProgressListener {
		final MylibraryItemDownloader	owner;

		WordIndexProgress(MylibraryItemDownloader owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onProgress(long done, long total) {
			owner.wordIndexDone = done;
			owner.wordIndexTotal = total;
			owner.item.updateLoadedPages(owner.getProgress(), false);
		}
	}

	/**
	 * Like ZipCompletion for the word index, setting bit 0x200. After an invalid archive, progress
	 * is republished before the retry.
	 */
	final class WordIndexCompletion implements FileDownloadTask.CompletionListener {
		final MylibraryItemDownloader	owner;
		final File						file;

		WordIndexCompletion(MylibraryItemDownloader owner, File file) {
			super();
			this.owner = owner;
			this.file = file;
		}

		@Override
		public void onComplete(boolean complete) {
			if (complete) {
				owner.wordIndexTask.get();
				if (owner.item.isZipValid(file)) {
					owner.item.changeStatusFlags(0x200, 0);
					owner.item.updateStatusFlags();
					owner.wordIndexTask.set(null);
					return;
				} else {
					file.delete();
					owner.wordIndexDone = 0;
				}
				owner.item.updateLoadedPages(owner.getProgress(), true);
			}

			FileDownloadTask task = owner.wordIndexTask.get();
			if (task == null || task.cancelled.get())
				return;
			owner.executor.submit(task);
		}
	}

	// While any part size is still unknown, progress is a weighted estimate out of 100;
	// otherwise it is computed from byte counts.
	final int getProgress() {
		// In the estimate, each finished part adds a fixed weight: 1 for layout, 3 for word index,
		// 36 for thumbnails and 60 for PDF or zoom, summing to 100. For example, with layout,
		// index and thumbnails done and the last part not started, the result is 40.
		long done, total;

		if ((item.getStatusFlags() & 8) == 0 && smartLayoutTotal == 0
				|| (item.getStatusFlags() & 0x200) == 0 && wordIndexTotal == 0
				|| (item.getStatusFlags() & 0x10) == 0 && thumbnailsTotal == 0
				|| (PressReaderApplication.isPdfSupported() ? ((item.getStatusFlags() & 0x80) == 0 && downloadUrlsTotal == 0)
						: ((item.getStatusFlags() & 0x20) == 0 && zoomTotal == 0))) {
			done = ((item.getStatusFlags() & 8) != 0 ? 1
					: (smartLayoutTotal != 0 ? smartLayoutDone / smartLayoutTotal : 0))
					+
				((item.getStatusFlags() & 0x200) != 0 ? 3
						: (wordIndexTotal != 0 ? wordIndexDone / wordIndexTotal : 0))
					+
					((item.getStatusFlags() & 0x10) != 0 ? 36
							: 36 * (thumbnailsTotal != 0 ? thumbnailsDone / thumbnailsTotal : 0));
			if (PressReaderApplication.isPdfSupported()) {
				done += ((item.getStatusFlags() & 0x80) != 0 ? 60
						: 60 * (downloadUrlsTotal != 0 ? downloadUrlsDone / downloadUrlsTotal : 0));
			} else {
				done += ((item.getStatusFlags() & 0x20) != 0 ? 60
						: 60 * (zoomTotal != 0 ? zoomDone / zoomTotal : 0));
			}

			total = 100;
		} else {
			// A finished part adds its file length to both sums, so it counts as fully done.
			done = ((item.getStatusFlags() & 8) != 0 ? item.getLayoutDir().length()
					: smartLayoutDone)
					+
				((item.getStatusFlags() & 0x200) != 0 ? item.getIndexDir().length()
						: wordIndexDone) + 
						((item.getStatusFlags() & 0x10) != 0 ? item.getPagesDir().length()
						: thumbnailsDone);
			total = ((item.getStatusFlags() & 8) != 0 ? item.getLayoutDir().length()
					: smartLayoutTotal)
					+ 
					((item.getStatusFlags() & 0x200) != 0 ? item.getIndexDir().length()
							: wordIndexTotal)
					+
					((item.getStatusFlags() & 0x10) != 0 ? item.getPagesDir().length()
							: thumbnailsTotal);

			if (PressReaderApplication.isPdfSupported()) {
				done += ((item.getStatusFlags() & 0x80) != 0 ? item.getPdfDir().length()
						: downloadUrlsDone);
				total += ((item.getStatusFlags() & 0x80) != 0 ? item.getPdfDir().length()
						: downloadUrlsTotal);
			} else {
				done += ((item.getStatusFlags() & 0x20) != 0 ? item.getZoomsDir().length()
						: zoomDone);
				total += ((item.getStatusFlags() & 0x20) != 0 ? item.getZoomsDir().length()
						: zoomTotal);
			}

		}
		if (total == 0)
			return 0;
		// done is clamped to total, so 700 of 600 gives 100 and 150 of 600 gives 25. A zero total
		// returns 0 before any division.
		return (int) ((done > total ? total : done) * 100 / total);
	}
}
