/*
 * Runs a library screen: it tracks download events and library content changes, and turns a tap on
 * an issue into the right action. The constructor connects a download service client whose
 * listener posts a main-thread refresh for each tracked view that shows the reported issue, and
 * queues a forced state sync when that issue is downloaded or partial. Two content observers call
 * the abstract refreshItems, with true for the remote URI and false for the local one. openIssue
 * chooses between a missing-files dialog, a download after a large-download confirmation, opening
 * the reader, and an order flow. release unregisters both observers and unbinds the download
 * client.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceClient;
import com.evsanor.pressreader.android.core.downloading.FileDownloadTask;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.localstore.LibraryItemHost;

import java.lang.ref.WeakReference;
import java.util.Date;

public abstract class MyLibraryBase implements MyLibraryLayout.MyLibraryListener {
	/**
	 * Holds at most 20 bitmaps, because a plain LruCache counts each entry as one unit.
	 */
	final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20);
	/**
	 * Set to null by release, so the missing-files download task below does nothing once the
	 * screen is released.
	 */
	DownloadServiceClient downloadManager;
	final ImageLoaderManager imageCache;
	private DownloadListener downloadListener;
	final Activity activity;
	Menu actionMenu;
	public android.support.v7.view.ActionMode actionMode;
	public boolean refreshPending;

	private ContentObserver remoteObserver;
	private ContentObserver localObserver;
	
	/**
	 * Keeps views registered through onItemAction, keyed by the view's hashCode, behind weak
	 * references so the map does not keep the views alive.
	 */
	private final class DownloadListener implements DownloadServiceClient.ItemEventListener {
		final SparseArray<ItemHolder> items = new SparseArray<ItemHolder>();
		
		final class ItemHolder {
			final WeakReference<LibraryItemHost> itemRef;
			
			public ItemHolder(LibraryItemHost aItem) {
				itemRef = new WeakReference<LibraryItemHost>(aItem);
			}
			
			/**
			 * True only when the group item carries a library item whose library id equals the
			 * event id; a null group or item gives false.
			 */
			boolean isSameItem(final LibraryGroupItem groupItem, final long id) {
				if (groupItem == null) {
					return false;
				}
				final MyLibraryItem hostItem = groupItem.item;
				return hostItem != null && hostItem.getLibraryId() == id;
			}
		}

		@Override
		public void onItemEvent(final long id) {
			for (int i = 0; i < items.size(); i++) {
				final ItemHolder holder = items.valueAt(i);
				final LibraryItemHost item = holder.itemRef.get();
				final boolean same = holder.isSameItem(item != null ? item.getMyLibraryGroupItem() : null, id);
				if (!same) {
					continue;
				}
				
				// Makes sure the shared main handler exists before it is used to post.
				MainHandlerHolder.initMainHandler();
				MainHandlerHolder.mainHandler.post(new Runnable(){

					@Override
					public void run() {
						final LibraryItemHost item = holder.itemRef.get();
						final LibraryGroupItem groupItem = item != null ? item.getMyLibraryGroupItem() : null;
						final boolean same = holder.isSameItem(groupItem, id);
						if (same) {
							item.refresh();
							
							// force sync
							if (groupItem.item.isDownloaded() || groupItem.item.isPartial()) {
								// The sync is queued on the common background queue rather than
								// run on the main thread.
								PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Start forceSyncItemState") { 

									@Override
									public void run() {
										PressReaderApplication.instance.getMyLibrary();
										LibraryProvider.forceSyncItemState(groupItem.item, true);
									}
									
								});
									
								
							}
						}
					}});
			}
		}
		
	}

	/**
	 * The listener is attached to the client before connect, so events that arrive once connected
	 * reach it. Each observer's new Handler() binds to the calling thread's looper, so the
	 * constructor must run on a thread that has one.
	 */
	public MyLibraryBase(final Activity activity) {
		super();
		this.activity = activity;
		
		imageCache = new ImageLoaderManager();
		
		downloadManager = new DownloadServiceClient(activity);
		downloadListener = new DownloadListener();
		
		downloadManager.service = downloadListener;
		downloadManager.connect();
		
		remoteObserver = new ContentObserver(new Handler()) {
			@Override
			public final void onChange(final boolean selfChange) {
				try {
					refreshItems(true);
				} catch (final Throwable t) {
					t.printStackTrace();
				}
			}
		};
		localObserver = new ContentObserver(new Handler()) {
			@Override
			public final void onChange(final boolean selfChange) {
				try {
					refreshItems(false);
				} catch (final Throwable t) {
					t.printStackTrace();
				}
			}
		};
		
		// With notifyForDescendants false, only changes reported on exactly these two URIs trigger
		// a refresh.
		activity.getContentResolver().registerContentObserver(LibraryProvider.CONTENT_URI, false, localObserver);
		activity.getContentResolver().registerContentObserver(LibraryProvider.REMOTE_URI, false, remoteObserver);
	}

	/**
	 * Called by the remote observer with true and by the local observer with false.
	 */
	public abstract void refreshItems(final boolean refreshOnlineState );

	/**
	 * Empty hook, called after the missing-files download task ends while the activity is still
	 * alive.
	 */
	public void onDataChanged() {
		
	}

	/**
	 * Empty hook, called whenever openIssue or releaseItem changes an item's offline or download
	 * state.
	 */
	public void onContentChanged() {
		
	}
	
	public final void bindActionMode(final android.support.v7.view.ActionMode mode, final Menu menu) {
		actionMode = mode;
		actionMenu = menu;
	}
	
	@Override
	public final void onItemAction(final LibraryGroupItem groupItem, final LibraryItemHost item) {
		if (groupItem == null || groupItem.item == null) {
			return;
		}
		
		if (groupItem.item.isRemovable(true)) {
			downloadListener.items.put(item.hashCode(), downloadListener.new ItemHolder(item));
		}
	}

	@Override
	public void onEmptyChanged(final boolean isEmpty) {
		
	}

	@Override
	public void onItemSelected(final LibraryFilterAdapter.FilterItem nextItem) {

	}

	/**
	 * When external storage is unreadable and internal memory is not in use, only an error is
	 * shown. Otherwise the user can download again, delete the issue, or cancel.
	 */
	public final void showMissingFilesDialog(final MyLibraryItem item) {
		if (item == null) {
			return;
		}
		
		if (!DataStorageHelper.isExternalReadable() && !PressReaderApplication.instance.getSettings().useInternalMemory()) {
			new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.error_dialog_title)
			.setMessage(R.string.error_storage_not_available)
			.show();
			return;
		}
		
		new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.error_dialog_title)
		.setMessage(R.string.error_missing_or_corrupted_files)
		.setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (!activity.isFinishing()) {
					try {
						dialog.dismiss();
					} catch (final Exception e) {
						e.printStackTrace();
					}

					new AsyncTask() {
						@Override
						protected void onPostExecute(final Object result) {
							if (!activity.isFinishing()) {
								onDataChanged();
							}
						}

						@Override
						protected final Object doInBackground(Object[] params) {
							// The download is stopped before invalid files are cleaned up and a
							// new cache folder is chosen. The item is saved after the folder
							// changes and before the new download is requested.
							if (downloadManager != null) {
								item.cancelDownload();//stop download process
								item.cleanupInvalidFiles();
								item.selectCacheDirectory(); //select new folder;
								
								MyLibraryItemDbAdapter.updateItem(item);
								
								
								FileDownloadTask.resetErrorState();
								item.requestDownload(true);
							}

							return null;
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		}).setNeutralButton(R.string.btn_delete,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (!activity.isFinishing()) {
					try {
						dialog.dismiss();
					} catch (final Exception e) {
						e.printStackTrace();
					}
					// The progress dialog appears on the UI thread before the delete starts, and
					// onPostExecute closes it only if the activity is alive and the dialog is
					// still showing.
					final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.dlg_processing));
					new AsyncTask() {
						@Override
						protected void onPostExecute(final Object result) {
							if (!activity.isFinishing() && progress.isShowing()) {
								progress.dismiss();
							}
						}

						@Override 
						protected final Object doInBackground(Object[] params) {
							item.deleteIssue();

							return null;
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (!activity.isFinishing()) {
					try {
						dialog.dismiss();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		})
		.show();
	}

	/**
	 * A null item is ignored, so a failed lookup can be passed straight in.
	 */
	public final void releaseItem(final MyLibraryItem item) {
		if (item != null) {
			item.keepOffline();
			onContentChanged();
		}
	}

	/**
	 * Issues that are neither available nor read-only follow the first branch: a missing local
	 * folder opens the dialog, an ongoing download is only kept offline if asked, and anything
	 * else waits for large-download confirmation. Other unlocked issues open in the reader, and
	 * locked or read-only ones go to ordering.
	 */
	public final void openIssue(final MyLibraryItem item, final boolean keepOffline) {
		item.isNew = false;
		
		if (!item.isAvailable() && !item.isReadOnly()) {
			if (!item.getLocalDir(true).exists()) {
				showMissingFilesDialog(item);
			}
			else if (item.isDownloading()) {
				if (keepOffline) {
					item.keepOffline();
				}
			}
			else {
				final Runnable onReady = new Runnable() {
					@Override
					public void run() {
						// On a cellular connection the issue is kept offline. Otherwise it is
						// un-kept and the download error state is reset.
						if (NetworkUtils.isCellularConnected()) {
							item.keepOffline();
						} else {
							item.unkeepOffline();
							FileDownloadTask.resetErrorState();
						}
						
						onContentChanged();
					}
				};
				
				((BaseDrawerActivity)activity).confirmLargeDownload(onReady);
			}
			// Runs at once in all three branches. The confirmation callback calls it again later.
			onContentChanged();
			return;
		}
		
		if (!item.locked && !item.isReadOnly()) {
			item.selectAsCurrent();
			
			if (!item.isComplete()) {
				showMissingFilesDialog(item);
			} else {
				MyLibraryWidgetProvider.refreshWidgets();
				// Widgets are refreshed before the reader opens with request code 1.
				activity.startActivityForResult(PressReaderApplication.instance.getSharedState().newspaperViewIntent(), 1);
			}
		}
		else {
			final Service service = ServiceRegistry.getOrDefault(item.getServiceName());
			final OrderHelper orderHelper = PressReaderApplication.instance.createReader(activity);
			
			orderHelper.setIssue(item.getIssueId(), service);
			// A successful order lookup leads to payment options, and a failed one leads to
			// authorization.
			orderHelper.setCallback(new OrderHelper.OrderCallback() {
				@Override
				public void onSuccess(final GetIssuesResponse issue) {
					activity.startActivity(PressReaderApplication.instance.getSharedState().paymentOptionsIntent(issue));
				}

				@Override
				public void onFailure(final GetIssuesResponse issue) {
					activity.startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, issue));
				}
			});
			
			orderHelper.loadIssue();
		}
	}

	@Override
	public final void onItemOpened(final LibraryGroupItem groupItem) {
		// Tapping a library entry always asks to keep the issue offline if it is already
		// downloading.
		openIssue(groupItem.item, true);
	}

	public final void openCatalogIssue(final LibraryGroupItem groupItem, final Publication publication) {
		// A publication with no latest date opens nothing, because openIssueOnDate returns on a
		// null date.
		openIssueOnDate(groupItem, publication, publication.latestDate);
	}

	public final void openIssueOnDate(final LibraryGroupItem groupItem, final Publication publication, final Date date) {
		if (date == null) {
			return;
		}
		
		// A group item that already has an issue id opens as a library item instead of being
		// fetched from the catalog.
		if (groupItem != null && groupItem.item != null	&& !TextUtils.isEmpty(groupItem.item.getIssueId())) {
			onItemOpened(groupItem);
			return;
		}
		
		final OrderHelper orderHelper = PressReaderApplication.instance.createReader(activity);
		
		orderHelper.setIssueDate(publication.catalogId, date);
		orderHelper.setCallback(new OrderHelper.OrderCallback() {
			@Override
			public void onSuccess(final GetIssuesResponse issue) {
				activity.startActivity(PressReaderApplication.instance.getSharedState().paymentOptionsIntent(issue));
			}

			@Override
			public void onFailure(final GetIssuesResponse issue) {
				activity.startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, issue));
			}
		});
		orderHelper.setListener(new OrderHelper.CompletionListener() {
			@Override
			public void onFinished(final boolean fetched) {
				// Only after a successful fetch is the large-download confirmation shown. On
				// cellular the newly stored issue is then looked up by catalog id and date and
				// kept offline.
				if (fetched) {
					final Runnable onReady = new Runnable() {
						@Override
						public void run() {
							if (NetworkUtils.isCellularConnected()) {
								final MyLibraryItem localItem = PressReaderApplication.instance.getMyLibrary().findIssue(publication.catalogId, date);
								
								releaseItem(localItem);
							}
						}
					};
					
					((BaseDrawerActivity)activity).confirmLargeDownload(onReady);
				}
			} 
		});
		
		orderHelper.fetchIssue(publication);
	}

	/**
	 * Must be called when the screen goes away, since the constructor registered the observers and
	 * bound the service.
	 */
	public final void release() {
		activity.getContentResolver().unregisterContentObserver(localObserver);
		activity.getContentResolver().unregisterContentObserver(remoteObserver);
		
		if (downloadManager != null) {
			// The listener is detached first, so events arriving during teardown no longer reach
			// it.
			downloadManager.service = null;
			final DownloadServiceClient client = downloadManager;
			if (client.bound) {
				// tell the service to drop this client before unbinding
				if (client.serviceMessenger != null) {
					try {
						final Message message = Message.obtain(null, 2);
						message.replyTo = client.clientMessenger;
						client.serviceMessenger.send(message);
					} catch (final RemoteException e) {
						e.printStackTrace();
					}
				}
				client.context.unbindService(client.connection);
				// The flag is cleared after unbinding, so a second release does not unbind again.
				client.bound = false;
			}
			downloadManager = null;
		}
	}
}
