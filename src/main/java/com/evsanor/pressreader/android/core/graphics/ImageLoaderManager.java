/*
 * Loads bitmaps into views on a shared background thread pool, reading each image from a disk
 * cache and otherwise downloading it from one of the app's services or rendering it from a local
 * page archive. Every job is a BaseImageTask whose ImageHolder binds it to a view by storing a tag
 * on that view. A result is posted to the main thread only while the view still carries the same
 * tag. The executor keys running tasks by their target view, so submitting a new task for a view
 * cancels the one already queued or running for it. Downloaded images are written back to cache
 * files named by an MD5-based key of the request URL or query.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.layout.Bounds;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.MediaItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem;
import com.evsanor.pressreader.android.view.ImageTarget;

import ep.odyssey.PdfDocument;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Runs image tasks on a fixed pool and keeps at most one registered task per target view.
 */
public final class ImageLoaderManager extends TaskExecutor {
	/**
	 * Maps a task's targetId(), normally the bound view's hash code, to the task most recently
	 * submitted for that view; shared by execute, afterExecute and shutdown.
	 */
	private final ConcurrentMap<Integer, BaseImageTask> tasks		= new ConcurrentHashMap<Integer, BaseImageTask>();

	public ImageLoaderManager() {
		super("ImageLoaderManager");

		// Core and maximum sizes are equal, so the pool holds twice CORE_COUNT threads and queues
		// any extra work in the queue from createQueue().
		this.executor = new ThreadPoolExecutor(CORE_COUNT * 2, CORE_COUNT * 2, 1, TimeUnit.SECONDS, createQueue(), new NamedThreadFactory(name)) {
			@Override
			public final void execute(Runnable runnable) {
				// The cast means only BaseImageTask instances may be submitted here; any other
				// Runnable throws ClassCastException.
				BaseImageTask task = (BaseImageTask) runnable;

				// Only one task per target view: cancel the previous one
				cancel(tasks.get(task.targetId()));

				// Registering after the cancel lets the next submission for the same view find and
				// cancel this task.
				tasks.put(task.targetId(), task);

				super.execute(task);
			}

			@Override
			protected final void afterExecute(Runnable r, Throwable t) {
				BaseImageTask task = (BaseImageTask) r;

				// Drops the finished task's entry using the same targetId() that execute used as
				// the key.
				tasks.remove(task.targetId());

				super.afterExecute(r, t);
			}
		};
	}

	@Override
	public final void shutdown() {
		super.shutdown();

		// Clearing after the pool shuts down forgets every view-to-task entry, so no stale task is
		// cancelled later.
		tasks.clear();
	}

	/**
	 * Snaps requested dimensions to the size steps in the app's resource arrays, which are read
	 * once when the class is first used. The search assumes each array is in ascending order.
	 */
	public static final class ImageSizes {
		private static final int[]	widths	= PressReaderApplication.instance.getResources().getIntArray(R.array.images_width);
		private static final int[]	heights	= PressReaderApplication.instance.getResources().getIntArray(R.array.images_height);

		/**
		 * Values outside the table clamp to its ends. Otherwise it picks the nearer of the two
		 * neighbouring steps. With a table of 100, 200, 400, a width of 160 gives 200, and a width
		 * of 150, equally far from both, gives 100 because ties go to the lower step.
		 */
		public static int snapToWidth(int width) {
			if (width <= widths[0]) {
				return widths[0];
			} else if (width >= widths[widths.length - 1]) {
				return widths[widths.length - 1];
			}

			for (int i = 0; i < widths.length; ++i) {
				if (widths[i] >= width) {
					if (i > 0) {
						// Strict less-than: the upper step wins only when it is strictly closer.
						if (widths[i] - width < width - widths[i - 1]) {
							return widths[i];
						} else {
							return widths[i - 1];
						}
					} else {
						return widths[i];
					}
				}
			}

			return widths[0];
		}

		public static int snapToHeight(int height) {
			if (height <= heights[0]) {
				return heights[0];
			} else if (height >= heights[heights.length - 1]) {
				return heights[heights.length - 1];
			}

			for (int i = 0; i < heights.length; ++i) {
				if (heights[i] >= height) {
					if (i > 0) {
						if (heights[i] - height < height - heights[i - 1]) {
							return heights[i];
						} else {
							return heights[i - 1];
						}
					} else {
						return heights[i];
					}
				}
			}

			return heights[0];
		}

		public static int scaledWidth(int width, float benchmarkScale) {
			if (width * benchmarkScale > 500.0f) {
				return snapToHeight((int) (480.0f / benchmarkScale));
			} else if (width > 1000) {
				return snapToHeight(1000);
			}
			return snapToHeight(width);
		}
	}

	/**
	 * Describes one image load: the target size, date fields for cache fallback, and an optional
	 * memory cache. buildQuery() supplies the string that serves as view tag, cache-key source and
	 * URL suffix.
	 */
	public static abstract class ImageRequest implements Cloneable {
		public int				width;
		public int				height;
		public int				minWidth;
		public int				minHeight;
		public ScaleMode		scaleMode			= ScaleMode.Width;

		public boolean			notifyOnFinish		= true;
		public boolean			useDateRange;
		public Date	date, cutoffDate;
		public android.support.v4.util.LruCache<String, Bitmap>	memoryCache;

		/**
		 * Object.clone makes a shallow copy, so Date and cache fields are shared with the
		 * original. The catch cannot be reached because the class implements Cloneable.
		 */
		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

			return null;
		}

		public abstract String buildQuery();

		public Bitmap transform(Bitmap bitmap) {
			return bitmap;
		}
	}

	/**
	 * Request for a catalog issue's first-page thumbnail on a given date.
	 */
	public static class IssueThumbnailRequest extends ImageRequest {
		public final Publication	issue;

		public IssueThumbnailRequest(Publication issue, Date date) {
			this.issue = issue;

			this.date = date;
		}

		@Override
		public final String buildQuery() {
			// With no date the query is empty; LoadIssueThumbnailTask then binds an empty tag and
			// its run() returns at once.
			if (this.date == null) {
				return "";
			}

			SimpleDateFormat cacheKeyDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

			// Produces "?cid=…&page=1&date=yyyyMMdd&v=…", followed by "&ver=", "&width=" and
			// "&height=" only when set. Width and height are snapped through ImageSizes, so nearby
			// sizes share one cache entry and URL.
			StringBuilder query = new StringBuilder("?cid=" + issue.catalogId);

			query.append("&page=1");
			if (date != null) {
				query.append("&date=").append(cacheKeyDateFormat.format(date));
			}

			query.append("&v=").append(this.issue.issueVersion);

			if (!TextUtils.isEmpty(issue.expungeVersion)) {
				query.append("&ver=").append(this.issue.expungeVersion);
			}

			if (width > 0) {
				query.append("&width=").append(ImageSizes.snapToWidth(width));
			}

			if (height > 0) {
				query.append("&height=").append(ImageSizes.snapToHeight(height));
			}

			return query.toString();
		}

	}

	/**
	 * Request for a My Library item's thumbnail; publication must be set before buildQuery() or
	 * the task constructor is used.
	 */
	public static final class MyLibraryRequest extends ImageRequest {
		public LibraryGroupItem	publication;

		@Override
		public final String buildQuery() {
			StringBuilder params = new StringBuilder();

			if (width > 0) {
				params.append("width=").append(width);
			}
			if (!TextUtils.isEmpty(publication.item.getExtraInfo()) && !"0".equals(publication.item.getExtraInfo())) {
				params.append("&ver=").append(publication.item.getExtraInfo());
			}

			// Gives "<issueId>?width=N&ver=…". The width part is omitted when width is 0, and ver
			// is omitted when the extra info is empty or "0". In the shown code this string is
			// used only as the view tag.
			return publication.item.getIssueId() + "?" + params.toString();
		}

	}

	public enum ScaleMode {
		None, Width, Height
	}

	/**
	 * Base for all tasks run by this executor; owns the ImageHolder that binds the task to one
	 * view and supplies the shared cache, download and cancellation helpers.
	 */
	public static abstract class BaseImageTask extends Task {
		protected final ImageHolder target = new ImageHolder();

		protected BaseImageTask(String name) {
			super(name);
		}

		/**
		 * Falls back to the task's own identity hash once the view is unbound or has been
		 * garbage-collected, so each unbound task gets its own map slot.
		 */
		public final int targetId() {
			if (target.viewRef != null && target.viewRef.get() != null) {
				return target.viewRef.get().hashCode();
			}

			return super.hashCode();
		}

		/**
		 * Resolves a cache file under the named cache subfolder from DataStorageHelper. Folders
		 * such as "store_thumbnail/x" nest one level deeper.
		 */
		protected static File cacheFile(final String folder, String cacheId) {
			return new File(DataStorageHelper.getCacheSubdir(folder), cacheId);
		}

		/**
		 * Checks every 5 ms for 20 rounds. A task replaced by a newer bind of the same view
		 * therefore exits before touching disk or network.
		 */
		protected final boolean sleepAndCheckCancelled() {
			// Waits about 100 ms; true if the task became inactive meanwhile
			for (int i = 0; i < 100; i += 5) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return true;
				}

				if (!this.isActive()) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Active means the view still holds this holder's tag and the task has not been cancelled.
		 * Subclasses that never bind a view are inactive unless they override this.
		 */
		public boolean isActive() {
			return this.target.isBound() && !cancelled.get();
		}

		/**
		 * Returns the bitmap from the cache file if it decodes. Otherwise, when the device is
		 * connected, it fetches urlStr and writes the result to the file as a lossless PNG. It
		 * returns null whenever the task turns inactive between steps or any Throwable occurs.
		 */
		protected final Bitmap downloadBitmap(Service s, File file, String urlStr) {
			try {
				if (!isActive()) {
					return null;
				}

				Bitmap image = null;
				// A file that exists but fails to decode falls through to the network and is
				// overwritten on success.
				if (file.exists()) {
					FileInputStream fileInputSteam = null;
					try {
						fileInputSteam = new FileInputStream(file);

						if (!isActive()) {
							return null;
						}

						image = BitmapFactory.decodeStream(fileInputSteam);
					} catch (Throwable swallow) {
						FileUtils.closeQuietly((Closeable) fileInputSteam);
					} finally {
						FileUtils.closeQuietly((Closeable) fileInputSteam);

					}
				}

				if (!isActive()) {
					return null;
				}

				if (image != null) {
					return image;
				}

				if (!NetworkUtils.isConnected()) {
					return null;
				}

				// Tags this thread's sockets for TrafficStats accounting; the tag value is passed
				// as given.
				TrafficStats.setThreadStatsTag(4);
				InputStream input = null;
				try {
					final URL url = new URL(urlStr);
					final URLConnection connection = url.openConnection();
					input = connection.getInputStream();

					if (!isActive()) {
						return null;
					}

					image = BitmapFactory.decodeStream(input);

					// Records a successful fetch time on the service that served it; s may be null
					// for plain URLs.
					if (image != null && s != null) {
						s.lastAccess = System.currentTimeMillis();
					}
				} finally {
					FileUtils.closeQuietly((Closeable) input);
				}

				if (!isActive()) {
					return null;
				}

				// The file is written only after a successful decode, so a failed download leaves
				// no empty cache entry from this step.
				if (image != null) {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						image.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} finally {
						fos.close();
					}

				}

				return image;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			return null;
		}

		protected static String cacheKey(String url) {
			url = url.replaceAll("http://[^/]+/", "/");

			MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			m.update(url.getBytes(), 0, url.getBytes().length);
			// The digest becomes a signed BigInteger, so abs() keeps the result non-negative
			// before base-36 encoding. Callers use its first character as a subfolder.
			return new BigInteger(m.digest()).abs().toString(36);
		}

		/**
		 * Links a task to one view through a weak reference and a tag. A later bind of the same
		 * view sets another tag, which turns every older holder unbound, so stale results are
		 * dropped.
		 */
		public final class ImageHolder {
			/**
			 * Compared with equals() against view.getTag(); a null tag never counts as bound.
			 */
			private Object					tag;
			public WeakReference<View>		viewRef;
			View							progressView;

			protected ImageHolder() {
			}

			/**
			 * Must run before the task is submitted, because targetId() and isActive() both depend
			 * on viewRef and the tag.
			 */
			public final void bind(View target, Object tag, boolean isDefault) {
				this.tag = tag;
				this.viewRef = new WeakReference<View>(target);

				target.setTag(tag);

				// A default bind clears the view's image at once, so a recycled view does not show
				// the previous item's bitmap while loading.
				if (isDefault) {
					applyToView(target, null, false, null);
				}

				if (this.progressView != null) {
					this.progressView.setVisibility(View.VISIBLE);
				}
			}

			void applyToView(View view, Bitmap bitmap, boolean isDefault, Object tag) {
				if (view instanceof ImageView) {
					((ImageView) view).setImageBitmap(bitmap);
				} else if (view instanceof ImageTarget) {
					((ImageTarget) view).setImageBitmap(bitmap, isDefault, tag);
				}
			}

			public final void publish(final Bitmap bitmap, final boolean isDefault, final Object tag) {
				publishOnUi(bitmap, isDefault, tag, false);
			}

			/**
			 * Null bitmaps are dropped unless force is set, which lets callers clear the view on
			 * purpose. The view is captured now, but it is applied on the main thread only if
			 * still bound.
			 */
			public final void publishOnUi(final Bitmap bitmap, final boolean isDefault, final Object tag, final boolean force) {
				if ((force || bitmap != null) && isBound() && !cancelled.get()) {
					final View view = this.viewRef.get();

					MainHandlerHolder.initMainHandler();
					MainHandlerHolder.mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							// Checked again on the main thread because the view can be rebound or
							// the task cancelled between post and run.
							if (ImageHolder.this.isBound() && !cancelled.get()) {
								applyToView(view, bitmap, isDefault, tag);

								if (view != null) {
									view.setVisibility(View.VISIBLE);
								}

								if (ImageHolder.this.progressView != null) {
									ImageHolder.this.progressView.setVisibility(View.INVISIBLE);
								}
							}
						}
					});
				}
			}

			/**
			 * Reads the weak reference once, so a collection between the null check and getTag()
			 * cannot throw.
			 */
			public final boolean isBound() {
				final View view = this.viewRef != null ? this.viewRef.get() : null;
				return view != null && this.tag != null && this.tag.equals(view.getTag());
			}

		}
	}

	/**
	 * Countries flagged unknown are skipped, so their image view is not bound or changed.
	 */
	public final void loadCatalogThumbnail(ImageView imageView, Country country) {
		if (!country.isUnknown()) {
			submit(new CountryFlagTask(imageView, country));
		}
	}

	public final void loadIssueThumbnail(View view, IssueThumbnailRequest request) {
		submit(new LoadIssueThumbnailTask(view, request));
	}

	public final void loadIssueThumbnailWithProgress(ImageView view, IssueThumbnailRequest request, View progressView) {
		submit(new LoadIssueThumbnailTask(view, request, progressView));
	}

	/**
	 * Loads an issue thumbnail. Optionally it first shows a cached thumbnail from up to nine days
	 * earlier as a placeholder, then falls back to the network for the exact date.
	 */
	public static final class LoadIssueThumbnailTask extends BaseImageTask {
		private boolean	drawn;

		private final IssueThumbnailRequest	request;

		public LoadIssueThumbnailTask(View view, IssueThumbnailRequest request) {
			super("LoadIssueThubmnailTask");

			this.request = request;

			// Looks for a sibling view with id progress in the parent layout and uses it as the
			// progress indicator when present.
			if (view.getParent() != null) {
				View progressView = ((ViewGroup)view.getParent()).findViewById(R.id.progress);

				if (progressView != null) {
					target.progressView = progressView;
				}
			}

			// Binds with the query as tag. The view is cleared up front only when notifyOnFinish
			// is true; otherwise the finally block in run() clears or notifies it when nothing was
			// drawn.
			target.bind(view, request.buildQuery(), request.notifyOnFinish);
		}

		public LoadIssueThumbnailTask(ImageView imageView, IssueThumbnailRequest request, View progressView) {
			super("LoadIssueThubmnailTask");

			this.request = request;

			target.progressView = progressView;
			target.bind(imageView, request.buildQuery(), request.notifyOnFinish);
		}

		@Override
		public final void run() {
			if (!isActive() || request.date == null) {
				return;
			}

			boolean needNetworkLoad = true;
			try {
				if (sleepAndCheckCancelled()) {
					return;
				}

				Bitmap bitmap = null;
				// Walks back from the request date by day offsets 0 to 9 and stops at the first
				// cached thumbnail found.
				if (request.useDateRange) {
					Calendar cal = Calendar.getInstance();

					// thumbnailCacheFile gives store_thumbnail/<c>/<key>; two parents up is
					// store_thumbnail, and each candidate is rebuilt below as
					// store_thumbnail/<first key char>/<key>.
					File baseFile = thumbnailCacheFile(request).getParentFile().getParentFile();
					int dateOffset = 0;
					while (dateOffset < 10 && isActive()) {
						// Each day uses a clone. cal.getTime() returns a new Date, so the original
						// request's date stays untouched and the real request still targets the
						// exact day.
						IssueThumbnailRequest r = (IssueThumbnailRequest) request.clone();
						cal.setTime(r.date);
						cal.add(Calendar.DAY_OF_MONTH, -dateOffset);

						r.date = cal.getTime();

						String cacheId = cacheKey(r.buildQuery());

						File file = new File(baseFile.getAbsolutePath() + "/" + cacheId.charAt(0), cacheId);
						bitmap = readCachedBitmap(file);

						if (bitmap != null) {
							// Offset 0 is an exact hit, so no network load follows. An older hit
							// is published as a default placeholder and the exact thumbnail is
							// still fetched.
							needNetworkLoad = dateOffset != 0;
							// Here we draw from cache
							publishBitmap(bitmap, needNetworkLoad, r);
							break;
						}

						++dateOffset;
					}
				}

				// Also reached when useDateRange is false, since needNetworkLoad starts true.
				if (isActive() && needNetworkLoad) {
					bitmap = loadFromNetwork();

					publishBitmap(bitmap, false, request);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				// Covers the case where no bitmap reached the view, including exceptions. A forced
				// null publish tells an ImageTarget, through isDefault, whether the network was
				// tried.
				if (!this.drawn && !request.notifyOnFinish && isActive()) {
					this.target.publishOnUi(null, needNetworkLoad, request, true);
				}
			}
		}

		/**
		 * Here useSecondLevelCache doubles as the isDefault flag given to the view. r is passed as
		 * the tag so the view can tell which date it shows.
		 */
		private void publishBitmap(Bitmap bitmap, boolean useSecondLevelCache, IssueThumbnailRequest r) {
			if (bitmap != null && isActive()) {
				bitmap = request.transform(bitmap);

				if (bitmap != null && isActive()) {
					// Only final bitmaps go into the memory cache, and always under the original
					// request's query. Placeholders from earlier dates are never cached.
					if (request.memoryCache != null && !useSecondLevelCache) {
						request.memoryCache.put(request.buildQuery(), bitmap);
					}

					this.target.publish(bitmap, useSecondLevelCache, r);

					this.drawn = true;
				}
			}
		}

		/**
		 * Empty files are skipped. Decode failures, including OutOfMemoryError, yield null instead
		 * of propagating.
		 */
		private Bitmap readCachedBitmap(File file) {
			InputStream input = null;
			if (file.exists() && file.length() > 0) {
				try {
					input = new FileInputStream(file);

					if (!isActive()) {
						return null;
					}

					return BitmapFactory.decodeStream(input);

				} catch (OutOfMemoryError oom) {
				} catch (Throwable swallow) {
				} finally {
					FileUtils.closeQuietly((Closeable) input);
				}
			}
			return null;
		}

		/**
		 * Places the file at store_thumbnail/<first key char>/<key> to spread files across
		 * subfolders.
		 */
		private static File thumbnailCacheFile(IssueThumbnailRequest request) {
			String query = request.buildQuery();
			String cacheId = cacheKey(query);
			return cacheFile("store_thumbnail/" + cacheId.charAt(0), cacheId);
		}

		/**
		 * Reads the exact-date cache first. It then tries services, in reachability order, that
		 * list the issue on the date, and next the remaining services. It downloads from one of
		 * the chosen service's thumbnail URLs picked at random.
		 */
		private Bitmap loadFromNetwork() {
			if (!isActive()) {
				return null;
			}

			final File file = thumbnailCacheFile(request);

			Bitmap image = readCachedBitmap(file);

			if (!isActive()) {
				return null;
			}

			if (image == null) {
				// Building list of potentially empty sources for later fallback
				List<Service> sessions = PressReaderApplication.instance.getSessionManager().sortByReachability(new ArrayList<Service>(this.request.issue.getServices()), null);
				List<String> images = null;
				List<Service> fallbackSessions = new ArrayList<Service>();

				Service activeService = null;
				for (Service session : sessions) {
					// A service that lists the issue but returns no URLs is neither used nor added
					// to the fallback list.
					if (request.issue.hasIssueOn(session, request.date)) {
						images = WebServiceApi.getThumbnailUrls(session);
						if (images != null && !images.isEmpty()) {
							activeService = session;
							// That's OK, we have issue on session
							break;
						}
					} else {
						fallbackSessions.add(session);
					}

					if (!isActive()) {
						return null;
					}

				}

				// Fall back to the services that don't list the issue on this date
				if (images == null || images.isEmpty()) {
					for (Service session : fallbackSessions) {
						if (!isActive()) {
							return null;
						}
						images = WebServiceApi.getThumbnailUrls(session);

						if (images != null && !images.isEmpty()) {
							activeService = session;
							break;
						}
					}
				}

				if (images == null || images.isEmpty()) {
					return null;
				}

				if (!isActive()) {
					return null;
				}

				// The query already starts with "?cid=", so it is appended directly to the base
				// thumbnail URL.
				final String imgUrl = (String) images.get((new Random()).nextInt(images.size())) + this.request.buildQuery();

				image = downloadBitmap(activeService, file, imgUrl);
			}

			if (image != null && isActive()) {

				// Stores the first decoded size on the publication and persists it through
				// NewspaperDao, only while either dimension is still unset.
				if (this.request.issue.previewHeight <= 0 || this.request.issue.previewWidth <= 0) {
					this.request.issue.previewWidth = image.getWidth();
					this.request.issue.previewHeight = image.getHeight();

					PressReaderApplication.instance.getCatalogRepository();
					NewspaperDao.updatePreviewSize(this.request.issue);
				}

				if (!isActive()) {
					return null;
				}

				return image;
			}

			return null;
		}
	}

	public final void loadImage(ImageView imageView, String url) {
		submit(new BitmapDownloaderTask(imageView, url));
	}

	/**
	 * Loads an arbitrary URL into an ImageView, using the "common" cache folder keyed by the URL.
	 */
	public static final class BitmapDownloaderTask extends BaseImageTask {
		private final String	url;

		public BitmapDownloaderTask(ImageView imageView, String url) {
			super("BitmapDownloaderTask");

			this.url = url;

			// The URL is the tag, so rebinding the view to another URL makes this task stop
			// publishing.
			target.bind(imageView, url, true);
		}

		@Override
		public final void run() {
			if (!this.target.isBound()) {
				return;
			}
			final File file = cacheFile("common", cacheKey(this.url));

			Bitmap image = null;
			if (file.exists() && file.length() > 0) {
				image = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			if (image == null) {
				image = downloadBitmap(null, file, this.url);
			}

			// When the task is unbound, the posted check below finds it still unbound and does
			// nothing; only a bound task with no image hides its view.
			if (!this.target.isBound() || image == null) {
				// Nothing to show: hide the view and its progress indicator
				final ImageHolder holder = this.target;
				MainHandlerHolder.initMainHandler();
				MainHandlerHolder.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						if (holder.isBound() && !cancelled.get()) {
							View view = holder.viewRef.get();
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							if (holder.progressView != null) {
								holder.progressView.setVisibility(View.GONE);
							}
						}
					}
				});
			} else if (image != null) {
				target.publish(image, false, null);
			}
		}
	}

	/**
	 * Inner class, so it needs an ImageLoaderManager instance. It shows a cached media bitmap
	 * keyed by key, and view must be a CardView when no width override is given.
	 */
	public final class LoadGalleryItemTask extends BaseImageTask {
		private String		key;
		private int			targetWidth;
		View view;

		public LoadGalleryItemTask(ImageView imageView, View view, String key, int widthOverride) {
			super("LoadGalleryItemTask");
			this.target.bind(imageView, key, false);
			this.key = key;
			this.targetWidth = widthOverride;
			this.view = view;

			// The placeholder is posted right away, so the view shows the background drawable
			// until run() finishes.
			Bitmap bmp = BitmapFactory.decodeResource(PressReaderApplication.instance.getResources(), R.drawable.article_image_bg);
			target.publish(bmp, false, null);
		}

		@Override
		public final void run() {
			Bitmap image = MediaItem.loadCachedBitmap(this.key);

			if (image == null) {
				return;
			}

			// Scales to the override width while keeping the aspect ratio. For a 600x400 image and
			// width 300, scale is 0.5, which gives 300x200.
			if (this.targetWidth > 0) {
				float scale = this.targetWidth * 1.0f / image.getWidth();

				image = Bitmap.createScaledBitmap(image, this.targetWidth, (int) (image.getHeight() * scale), true);
				target.publish(image, false, null);
			} else {
				target.publish(image, false, null);

				MainHandlerHolder.initMainHandler();
				// Runs on the main thread and casts view to CardView, so a non-CardView view
				// throws there.
				MainHandlerHolder.mainHandler.post(clearElevation);
			}

		}

		private Runnable clearElevation = new Runnable() {

			@Override
			public void run() {
				CardView cardView = (CardView) view;
				cardView.setCardElevation(0);
				cardView.setMaxCardElevation(0);
			}
		};

	}

	/**
	 * Loads a service's avatar at a square size, using the "common" cache folder keyed by the
	 * avatar URL.
	 */
	public static class ProfileAvatarTask extends BaseImageTask {
		protected final String		avatarUrl;
		protected final Service	service;

		/**
		 * Binding after this(s, size) makes avatarUrl the tag. A null URL gives a null tag, so the
		 * holder never counts as bound.
		 */
		public ProfileAvatarTask(ImageView target, Service s, int size) {
			this(s, size);

			this.target.bind(target, avatarUrl, false);
		}

		public ProfileAvatarTask(Service s, int size) {
			super("ProfileAvatarTask");

			this.service = s;
			// Adds width and height with "?" or "&" depending on whether the URL has a query
			// already. "…/a.png" with size 64 becomes "…/a.png?width=64&height=64".
			this.avatarUrl = this.service == null || TextUtils.isEmpty(this.service.imageUrl) ? null : String.format(Locale.US, "%s%swidth=%d&height=%d", this.service.imageUrl, this.service.imageUrl.contains("?") ? "&" : "?", size, size);
		}

		/**
		 * Tries the cache file first, then downloads. downloadBitmap returns null for an inactive
		 * task, so unbound tasks rely on overriding isActive().
		 */
		protected final Bitmap loadBitmap() {
			if (TextUtils.isEmpty(this.avatarUrl)) {
				return null;
			}

			final File file = cacheFile("common", cacheKey(this.avatarUrl));
			Bitmap image = null;

			if (file.exists() && file.length() > 0) {
				image = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			if (image == null) {
				image = downloadBitmap(null, file, this.avatarUrl);
			}

			return image;
		}

		@Override
		public void run() {
			final Bitmap image = loadBitmap();

			target.publish(image, false, null);
		}
	}

	/**
	 * Unbound avatar loader that stores the bitmap on the service's logo field instead of a view.
	 */
	public static final class ProfileAvatarLoaderTask extends ProfileAvatarTask {
		public ProfileAvatarLoaderTask(Service s, int size) {
			super(s, size);
		}

		@Override
		public final void run() {
			Bitmap bitmap = loadBitmap();

			this.service.logo = bitmap;
		}

		/**
		 * No view is bound, so activity depends only on cancellation; without this override
		 * downloadBitmap would always return null.
		 */
		@Override
		public final boolean isActive() {
			return !cancelled.get();
		}
	}

	/**
	 * Loads one country's flag into an ImageView, reusing loadFlag from CacheCountryFlagsTask.
	 */
	public static final class CountryFlagTask extends CacheCountryFlagsTask {
		final Country	country;

		public CountryFlagTask(ImageView target, Country country) {
			super();

			// The Country object is the tag, so its equals() decides whether the view still
			// belongs to this task.
			this.target.bind(target, country, true);

			this.country = country;
		}

		@Override
		public final void run() {
			Bitmap countryBitmap = loadFlag(this.country);

			target.publish(countryBitmap, false, null);
		}
	}

	/**
	 * Goes through every known country and fills its flag.
	 */
	public static class CacheCountryFlagsTask extends BaseImageTask {
		public CacheCountryFlagsTask() {
			super("CacheCountryFlagsTask");
		}

		@Override
		public void run() {
			// Enforcing loading in background 
 			List<Country> countries = Country.getAll();

 			if (countries == null || countries.isEmpty()) {
 				return;
 			}

 			for (Country c : countries) {
 				loadFlag(c);
 			}
		}

		/**
		 * Returns a flag already on the country. Otherwise it reads the disk cache, then tries
		 * each service in reachability order, with the country's own service preferred.
		 */
		protected final Bitmap loadFlag(Country country) {
			if (country.isUnknown()) {
				return null;
			} else if (country.getFlag() != null) {

				return country.getFlag();
			}

			Bitmap countryFlagImage = null;
			// Flag size follows screen density: 96 at 3x or more, 64 at 2x or more, 48 above 1x or
			// on tablets, otherwise 32.
			int width = 32;

			if (DisplayUtils.density >= 3.0f) {
				width = 96;
			} else if (DisplayUtils.density >= 2.0f) {
				width = 64;
			} else if (DisplayUtils.density > 1.0f || DisplayUtils.isTablet()) {
				width = 48;
			}

			// The same relative path is used as the download suffix and as the cache-key source,
			// for example "flags/countries/64/<iso>.png".
			final String cacheKey = "flags/countries/" + width + "/" + country.isoCode + ".png";
			final File file = cacheFile("store_country", cacheKey(cacheKey));

			if (file.exists() && file.length() > 0) {
				countryFlagImage = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			if (countryFlagImage == null) {
				List<Service> services = PressReaderApplication.instance.getSessionManager().sortByReachability(new ArrayList<Service>(ServiceRegistry.getAll()), ServiceRegistry.getById(country.getItemId()));
				for (Service s : services) {
					final String imagesRoot = WebServiceApi.getImagesUrl(s);
					final String url = imagesRoot + cacheKey;

					if (!TextUtils.isEmpty(url)) {
						countryFlagImage = downloadBitmap(s, file, url);
					}
					if (countryFlagImage != null) {
						break;
					}
				}
			}

			// A null result is stored as well; getFlag() then returns null, so a later call tries
			// again.
			Country.flagCache.put(country.isoCode, countryFlagImage);
			country.flag = countryFlagImage;

			return countryFlagImage;
		}
	}

	/**
	 * Renders or loads the thumbnail for one page of a library item, from a PDF document when one
	 * is given and otherwise from the item's pages zip.
	 */
	public static class LoadPageThumbnailTask extends BaseImageTask {
		private final Integer						pageNumber;
		private final MyLibraryItem	item;
		private final int							pageWidth;
		private final PdfDocument pdfDocument;

		public LoadPageThumbnailTask(PdfDocument pdfDocument, ImageView target, MyLibraryItem item, int pageNumber, int pageWidth) {
			super("LoadPageThumbnailTask");

			// The page number is the tag, so a view rebound to another page drops this result.
			this.target.bind(target, pageNumber, true);

			this.pageNumber = pageNumber;
			this.item = item;
			this.pageWidth = pageWidth;

			this.pdfDocument = pdfDocument;
		}

		@Override
		public void run() {
			final Bitmap image = renderPage();

			target.publish(image, false, null);
		}

		private Bitmap renderPage() {
			final Issue issue = this.item.articleList;

			if (issue == null) {
				return null;
			}

			// Without a PDF document, a missing first variant is replaced by the other one. With a
			// PDF the first file stays as the render target.
			File thumbFile = this.item.getThumbnailToc(true, this.pageNumber);
			if (pdfDocument == null && !thumbFile.exists()) {
				thumbFile = item.getThumbnailToc(false, this.pageNumber);
			}

			if (thumbFile.exists()) {
				return BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
			}

			final Bounds originalPageBounds = this.item.articleList.getPage(this.pageNumber).bounds;
			// Height keeps the page's aspect ratio in integer math. A width of 200 with bounds of
			// 1000x1500 gives 300.
			final int pageHeight = this.pageWidth * originalPageBounds.height / originalPageBounds.width;

			final PageBitmapLoader.RenderSettings settings = new PageBitmapLoader.RenderSettings();
			settings.useCache = true;
			settings.document = pdfDocument;

			ZipFile pagesZip = null;
			try {
				// The zip is opened only for non-PDF rendering and is closed in the finally block.
				if (settings.document == null) {
					pagesZip = new ZipFile(this.item.getPagesDir());
				}
				return PageBitmapLoader.renderPage(thumbFile, this.item, this.pageNumber, pagesZip, pageWidth, pageHeight, settings);
			} catch (Throwable swallow) {
				swallow.printStackTrace();
			} finally {
				if (pagesZip != null) {
					try {
						pagesZip.close();
					} catch (IOException swallow) {
						swallow.printStackTrace();
					}
				}
			}

			return null;
		}
	}

	/**
	 * Loads a My Library item's cover. It may first show a nearby cached placeholder, then uses a
	 * cached or rendered thumbnail whose width is within 20% of the request. Otherwise it renders
	 * page 1 from the item's archive or downloads from a service.
	 */
	public static final class LoadMyLibraryThumbnailTask extends BaseImageTask {
		private final MyLibraryRequest	request;

		public LoadMyLibraryThumbnailTask(View view, MyLibraryRequest request) {
			super("LoadMyLibraryThumbnailTask");
			this.request = request;

			// Binds with a default clear so a recycled view shows no old cover while loading.
			this.target.bind(view, request.buildQuery(), true);
		}

		@Override
		public final void run() {
			if (sleepAndCheckCancelled()) {
				return;
			}

			// The walk runs only if the request date is on or after the cutoff, and goes back one
			// day per step until the cutoff.
			if (this.request.useDateRange && this.request.cutoffDate != null && this.request.date != null && this.request.date.getTime() >= this.request.cutoffDate.getTime()) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(this.request.date);

				// Look for the first cached thumbnail; stop after one is found
				while (isActive() && cal.getTimeInMillis() >= this.request.cutoffDate.getTime()) {
					// The clone carries the stepped date so the published tag tells the view which
					// day it shows.
					final MyLibraryRequest r = (MyLibraryRequest) this.request.clone();
					r.date = cal.getTime();
					cal.add(Calendar.DATE, -1);

					final File possibleCache = thumbnailFile(r);
					if (!isActive()) {
						return;
					}

					if (possibleCache.exists() && possibleCache.length() > 0) {
						Bitmap bitmap = BitmapFactory.decodeFile(possibleCache.getAbsolutePath());

						if (!isActive()) {
							return;
						}

						if (bitmap != null) {
							// isDefault is true only when the found date differs from the
							// requested one; an exact-date bitmap returns here.
							boolean isDefault = !this.request.date.equals(r.date);
							this.target.publish(bitmap, isDefault, r);

							if (!isDefault) {
								return;
							}
						}
						break;
					}
				}
			}

			// A cached bitmap is kept only if its width is within 20% of the request. For a
			// request of 300, width 280 gives about 0.07 and is kept, while 240 gives 0.25 and the
			// file is deleted. A request width of 0 always fails this test.
			Bitmap bitmap = null;
			final File file = thumbnailFile(this.request);

			if (file.exists() && file.length() > 0) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

				if (bitmap != null && Math.abs(1.0f - (float) this.request.width / bitmap.getWidth()) > 0.2d) {
					file.delete();
					bitmap = null;
				}
			}

			if (bitmap == null) {
				// Next tries the item's stored page-1 thumbnail for the requested width.
				File thumbFile = this.request.publication.item.getThumbnail(true, 1, this.request.width, 0);

				if (thumbFile.exists()) {
					bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
				}

				if (!isActive()) {
					return;
				}

				// Decodes with RGB_565, which halves memory per pixel compared with ARGB_8888.
				if (bitmap == null && this.request.publication.item.hasThumbnailFlag() && this.request.publication.item.getThumbnailDir().exists()) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						bitmap = BitmapFactory.decodeFile(this.request.publication.item.getThumbnailDir().getAbsolutePath(), options);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}

				if (!isActive()) {
					return;
				}

				// When no source so far fits the width, rendering from the archive comes before
				// the network. A wrong-width bitmap is kept if both fail.
				if (bitmap == null || Math.abs(1.0f - (float) this.request.width / bitmap.getWidth()) > 0.2d) {
					Bitmap img2 = loadFromArchive();

					if (img2 == null) {
						img2 = loadFromService();
					}

					if (img2 != null) {
						bitmap = img2;
					}
				}
			}

			if (!isActive()) {
				return;
			}

			// sortIndex and sortKey receive the bitmap's width and height and are saved once while
			// either is unset.
			if (bitmap != null && (this.request.publication.item.sortIndex <= 0 || this.request.publication.item.sortKey <= 0)) {
				this.request.publication.item.sortIndex = bitmap.getWidth();
				this.request.publication.item.sortKey = bitmap.getHeight();

				MyLibraryItemDbAdapter.updateSize(this.request.publication.item);
			}

			if (bitmap != null) {
				this.target.publish(bitmap, false, this.request);
			}
		}

		/**
		 * Renders page 1 at the request width from the item's pages zip. Height 0 is passed with
		 * resizing enabled and no subsampling.
		 */
		private Bitmap loadFromArchive() {
			if (!this.request.publication.item.hasPagesFlag() || !this.request.publication.item.getPagesDir().exists()) {
				return null;
			}

			final PageBitmapLoader.RenderSettings settings = new PageBitmapLoader.RenderSettings();
			settings.useCache = true;
			settings.resizeEnabled = true;
			settings.decodeOptions.inSampleSize = 1;
			
			ZipFile pagesZip = null;
			try {
				if (this.request.publication.item.getPagesDir().exists()) {
					pagesZip = new ZipFile(this.request.publication.item.getPagesDir());
				}

				final File thumbFile = this.request.publication.item.getThumbnail(true, 1, this.request.width, 0);

				return PageBitmapLoader.renderPage(thumbFile, this.request.publication.item, 1, pagesZip, this.request.width, 0, settings);
			} catch (Throwable swallow) {
				swallow.printStackTrace();
			} finally {
				if (pagesZip != null) {
					try {
						pagesZip.close();
					} catch (Throwable swallow) {
						swallow.printStackTrace();
					}
				}
			}
			return null;
		}

		/**
		 * Builds "cid=…&date=yyyyMMdd&page=1&width=N" from the item's getYear() and getDate()
		 * values and the snapped width. "&ver=" is added when extra info is set and not "0".
		 */
		private static String buildThumbnailQuery(MyLibraryRequest request) {
			SimpleDateFormat cacheKeyDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

			String params = String.format(Locale.US, "cid=%s&date=%s&page=1&width=%d", request.publication.item.getYear(), cacheKeyDateFormat.format(request.publication.item.getDate()), ImageSizes.snapToWidth(request.width));
			if (!TextUtils.isEmpty(request.publication.item.getExtraInfo()) && !"0".equals(request.publication.item.getExtraInfo())) {
				params += "&ver=" + request.publication.item.getExtraInfo();
			}

			return params;
		}

		/**
		 * Cache files sit in the item's "thumbnail" subfolder, named by the key of the query.
		 */
		private File thumbnailFile(MyLibraryRequest request) {
			final String query = buildThumbnailQuery(request);
			final File file = this.request.publication.item.getSubDir("thumbnail");

			return new File(file, cacheKey(query));
		}

		/**
		 * Checks the cache file again, then tries the app's services in reachability order, with
		 * the item's own service first. It returns the first bitmap downloaded, which
		 * downloadBitmap also writes to the cache file.
		 */
		private Bitmap loadFromService() {
			Bitmap bitmap = null;
			final File file = thumbnailFile(this.request);

			if (file.exists() && file.length() > 0) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			if (bitmap != null) {
				return bitmap;
			}

			final List<Service> sessions = PressReaderApplication.instance.getSessionManager().getServices(false, false);
			final List<Service> issueSessions = PressReaderApplication.instance.getSessionManager().sortByReachability(sessions, ServiceRegistry.getByName(this.request.publication.item.getServiceName()));

			for (Service s : issueSessions) {
				if (!isActive()) {
					return bitmap;
				}
				if (bitmap == null) {
					final List<String> images = WebServiceApi.getThumbnailUrls(s);
					if (images != null && !images.isEmpty()) {

						final String params = buildThumbnailQuery(this.request);
						// Unlike the issue query, these params have no leading "?", so one is
						// inserted between the random base URL and the params.
						final String imgUrl = String.format("%s?%s", images.get((new Random()).nextInt(images.size())), params);

						try {
							bitmap = downloadBitmap(s, file, imgUrl);
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				}

				if (bitmap != null) {
					return bitmap;
				}
			}

			return bitmap;
		}

	}

}
