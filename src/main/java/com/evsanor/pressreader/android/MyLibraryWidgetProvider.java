/*
 * Drives a home-screen widget that shows one My Library issue at a time, as a cover image with a
 * title. Tapping the cover opens the issue, and next and previous arrows cycle through the
 * library. The base class routes standard widget broadcasts to onUpdate, while onReceive handles
 * the custom .OPEN, .NEXT and .PREV broadcasts that updateWidget attaches as pending intents.
 * Every path ends in updateWidget, which rebuilds the whole RemoteViews for one widget id. A
 * process-wide content observer is registered in onEnabled and removed in onDisabled; it calls
 * refreshWidgets whenever the library content URI changes, which puts each widget back on the last
 * library item.
 */
package com.evsanor.pressreader.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.core.graphics.ImageResize;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.List;

public class MyLibraryWidgetProvider extends AppWidgetProvider {
    /**
     * Static because the system creates a new provider object for each broadcast, so the observer
     * must outlive any one instance; null means no observer is registered.
     */
    private static ContentObserver issueObserver;
    /**
     * Loaded on first need and kept for the process; volatile so a value set on one thread is seen
     * by the others.
     */
    private static volatile Drawable placeholderDrawable;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // The observer is registered on the application's resolver, so its lifetime is the
        // process, not this receiver object. The null check stops a second registration on a
        // repeated onEnabled within the same process.
        if (issueObserver == null) {
            // The Handler binds to the looper of the thread running onEnabled, so onChange is
            // delivered on that thread.
            issueObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    refreshWidgets();
                }

            };
            PressReaderApplication.instance.getContentResolver()
                    .registerContentObserver(LibraryProvider.CONTENT_URI,
                            false, issueObserver);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Guarded so that a disable with no earlier enable in this process unregisters nothing.
        if (issueObserver != null) {
            PressReaderApplication.instance.getContentResolver()
                    .unregisterContentObserver(issueObserver);
            // Cleared so that a later onEnabled registers a fresh observer.
            issueObserver = null;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The .OPEN broadcast built for a missing or unavailable item carries no issue id, so
        // issueId is null then.
        String issueId = intent.getStringExtra( ".ISSUE_ID" );
        final String action = intent.getAction();
        MyLibraryItem item = null;
        // An item is opened only if it exists and is available; in every other case the splash
        // screen is started.
        if (action.equals(".OPEN")) {
            item = PressReaderApplication.instance.getMyLibrary().getItem(issueId);
            PendingIntent pendingIntent = null;
            if (item != null && item.isAvailable()) {
                // Read-only items go straight to the newspaper view. Other items are first made
                // current and then shown in the library screen, where CLEAR_TOP drops the
                // activities above it.
                if (item.isReadOnly()) {
                    Intent readerIntent = PressReaderApplication.instance.getSharedState().newspaperViewIntent()
                            .putExtra("issue_id", item.getIssueId());
                    pendingIntent = PendingIntent.getActivity(PressReaderApplication.instance, 0,
                            readerIntent, PendingIntent.FLAG_ONE_SHOT);
                } else {
                    item.selectAsCurrent();
                    Intent homeIntent = PressReaderApplication.instance.getSharedState().myLibraryIntent()
                            .putExtra("FORCE_MYLIBRARY", true)
                            .putExtra("issue_id", item.getIssueId());
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(PressReaderApplication.instance, 0,
                            homeIntent, PendingIntent.FLAG_ONE_SHOT);
                }
            } else {
                pendingIntent = PendingIntent.getActivity(PressReaderApplication.instance, 0,
                        PressReaderApplication.instance.getSharedState().splashIntent(), PendingIntent.FLAG_ONE_SHOT);
            }
            if ( pendingIntent != null ) {
                try {
                    // The pending intent is sent at once, so the activity is started from this
                    // receiver; a cancelled intent is only logged.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals(".NEXT")) {
            List<MyLibraryItem> items = PressReaderApplication.instance.getMyLibrary().getItems();
            // Finds the current issue and takes the one after it, wrapping from the last to the
            // first: with items A, B, C and current C, the result is A. The scan does not stop at
            // a match, so if an id repeats, the last match decides.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getIssueId().equals(issueId)) {
                    if (i == items.size() - 1)
                        item = items.get(0);
                    else
                        item = items.get(i + 1);
                }
            }
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Nothing is redrawn when the current id is gone from a non-empty library; with an
            // empty library, item stays null and the splash layout is drawn.
            if ( item != null || items.size() == 0 ) {
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, item);
            }
        } else if (action.equals(".PREV")) {
            List<MyLibraryItem> items = PressReaderApplication.instance.getMyLibrary().getItems();
            // The mirror of .NEXT: it wraps from the first item to the last, so with A, B, C and
            // current A, the result is C.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getIssueId().equals(issueId)) {
                    if (i == 0)
                        item = items.get(items.size() - 1);
                    else
                        item = items.get(i - 1);
                }
            }
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if ( item != null || items.size() == 0 ) {
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, item);
            }
        }

        // Passing every broadcast on lets the base class route the standard widget actions to
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Each widget is reset to the last library item, or to the splash layout when the library
        // is empty, whatever issue it showed before.
        for (int appWidgetId : appWidgetIds) {
            MyLibraryItem item = null;
            List<MyLibraryItem> items = PressReaderApplication.instance.getMyLibrary().getItems();
            if (items.size() > 0)
                item = items.get(items.size() - 1);
            updateWidget(context, appWidgetManager, appWidgetId, item);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds the complete view state from scratch each time, because updateAppWidget replaces what
     * the widget showed; a null item selects the splash layout.
     */
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, MyLibraryItem item) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);

        // Both arrows start hidden and are shown further down only when there is more than one
        // item to move between.
        views.setViewVisibility(R.id.widget_next, View.GONE);
        views.setViewVisibility(R.id.widget_prev, View.GONE);

        if (item != null) {
            views.setViewVisibility(R.id.widget_item_splash, View.GONE);
            views.setViewVisibility(R.id.widget_item, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_item_splash, View.VISIBLE);
            views.setViewVisibility(R.id.widget_item, View.GONE);
            views.setTextViewText(R.id.widget_title,
                    context.getString(R.string.app_label));
        }

        // Image work happens only for items flagged as having a thumbnail; otherwise widget_item
        // keeps the layout's default content.
        if (item != null && item.hasThumbnailFlag()) {
            try {
                int width = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_width);
                int height = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_height);

                Bitmap bmp = null;
                if (ImageResize.libraryLoaded) {
                    // keep a copy of the thumbnail resized to the widget width
                    File cachedWidgetImage = new File(item.getThumbnailDir().getParentFile(), "widget_" + width + ".jpg");
                    if (!cachedWidgetImage.exists()) {
                        Bitmap originalBmp = BitmapFactory.decodeFile(item.getThumbnailDir().getAbsolutePath());
                        if (originalBmp != null) {
                            // Keeps the aspect ratio in integer math: an 800 x 1200 thumbnail at
                            // width 200 gives 1200 * 200 / 800 = 300.
                            int newHeight = (int) originalBmp.getHeight() * width / originalBmp.getWidth();
                            PageBitmapLoader.saveResized(originalBmp, width, newHeight, cachedWidgetImage);
                        }
                    }
                    if (cachedWidgetImage.exists()) {
                        try {
                            bmp = BitmapFactory.decodeFile(cachedWidgetImage.getAbsolutePath());
                        } catch (Throwable e) {/*ignore*/}
                    }
                }

                // Falls back to the full thumbnail when the resize library is not loaded or the
                // cached copy could not be read.
                if (bmp == null)
                    bmp = BitmapFactory.decodeFile(item.getThumbnailDir().getAbsolutePath());

                // For items that are neither finished nor read-only, the cover is drawn inset over
                // the plasticbag drawable.
                boolean isOld = !item.isFinished() && !item.isReadOnly();

                // RGB_565 has no alpha channel, so the gray fill gives a solid background to every
                // pixel the cover does not reach.
                Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(target);

                // dark gray background
                Paint bgPaint = new Paint();
                bgPaint.setAntiAlias(true);
                bgPaint.setColor(Color.parseColor("#484848"));
                bgPaint.setStyle(Paint.Style.FILL);

                Rect targetRect = new Rect(0, 0, width, height);
                canvas.drawRect(targetRect, bgPaint);

                if (bmp == null) {
                    views.setImageViewBitmap(R.id.widget_item, target);
                } else {
                    Paint imagePaint = new Paint();
                    imagePaint.setAntiAlias(true);
                    imagePaint.setFilterBitmap(true);
                    targetRect = new Rect(0, 0, width, height);
                    if (isOld) {
                        if ( placeholderDrawable == null) {
                            // mutate gives this drawable its own state, so the setBounds call
                            // below does not change other drawables loaded from the same resource.
                            placeholderDrawable = context.getResources().getDrawable(
                                    R.drawable.plasticbag).mutate();
                        }
                        // Insets the left, top and right edges by 8 px but leaves the bottom, so
                        // for a 200 x 300 widget the cover area is 184 x 292 and the drawable
                        // shows around it.
                        targetRect.left += 8;
                        targetRect.top += 8;
                        targetRect.right -= 8;
                        // draw the plastic bag behind the inset cover
                        placeholderDrawable.setBounds(0, 0, width, height);
                        placeholderDrawable.draw(canvas);
                    }
                    Rect srcRect = new Rect();
                    srcRect.right = bmp.getWidth();
                    float timesA = targetRect.height();
                    // Takes only as many source rows as fill the target at full-width scale, so
                    // the bottom is cropped rather than squashed. A 200 x 400 bitmap drawn into
                    // 200 x 300 gives min(400, 300 / (200 / 200)) = 300 rows; a shorter bitmap is
                    // used whole and stretched.
                    float scaledBitmapHeight = Math.min(bmp.getHeight(), timesA / (targetRect.width() * 1.0f / bmp.getWidth()));
                    srcRect.bottom = (int) scaledBitmapHeight;
                    canvas.drawBitmap(bmp, srcRect, targetRect, imagePaint);
                    // Once drawn into target, the decoded bitmap is no longer needed, so its pixel
                    // memory is released right away.
                    bmp.recycle();
                }

                views.setImageViewBitmap(R.id.widget_item, target);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            views.setTextViewText(R.id.widget_title, item.getTitle());
            views.setViewVisibility(R.id.widget_title, View.VISIBLE);
        }

        // The widget id as request code keeps each widget's pending intents apart, and the action
        // keeps .OPEN, .NEXT and .PREV apart; FLAG_UPDATE_CURRENT swaps in the latest issue id.
        if (item != null && item.isAvailable()) {
            views.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context,
                    appWidgetId, new Intent ( context, MyLibraryWidgetProvider.class ).setAction(".OPEN").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            .putExtra(".ISSUE_ID", item.getIssueId()), PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // Without an available item, the broadcast carries only the widget id and no issue id.
            views.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context,
                    appWidgetId, new Intent ( context, MyLibraryWidgetProvider.class ).setAction(".OPEN").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (item != null) {
            views.setOnClickPendingIntent(R.id.widget_next, PendingIntent.getBroadcast(context, appWidgetId,
                    new Intent ( context, MyLibraryWidgetProvider.class ).setAction(".NEXT").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    .putExtra(".ISSUE_ID", item.getIssueId()), PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_prev, PendingIntent.getBroadcast(context, appWidgetId,
                    new Intent ( context, MyLibraryWidgetProvider.class ).setAction(".PREV").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    .putExtra(".ISSUE_ID", item.getIssueId()), PendingIntent.FLAG_UPDATE_CURRENT));
            // The arrows appear only with two or more items; with a single item, next and previous
            // would both land on the same issue.
            if ( PressReaderApplication.instance.getMyLibrary().getItems().size() > 1 ) {
            	views.setViewVisibility(R.id.widget_next, View.VISIBLE);
            	views.setViewVisibility(R.id.widget_prev, View.VISIBLE);
            }
        }
      
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Reads the application singleton rather than a passed context, so the content observer can
     * call it with no receiver context at hand.
     */
    public static void refreshWidgets() {
        Context context = PressReaderApplication.instance.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyLibraryWidgetProvider.class));
        for (int appWidgetId : appWidgetIds) {
            // The library list is read again for each widget, and every widget is set to the
            // list's last item.
            List<MyLibraryItem> items = PressReaderApplication.instance.getMyLibrary().getItems();
            if (items.size() > 0) {
                MyLibraryItem item = items.get(items.size() - 1);
                updateWidget(context, appWidgetManager, appWidgetId, item);
            } else {
                // Mirrors the splash branch of updateWidget but sets no click intents, so tapping
                // does nothing until a later update.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);
                views.setTextViewText(R.id.widget_title, context.getString(R.string.app_label));
                views.setViewVisibility(R.id.widget_next, View.GONE);
                views.setViewVisibility(R.id.widget_prev, View.GONE);
                views.setViewVisibility(R.id.widget_item_splash, View.VISIBLE);
                views.setViewVisibility(R.id.widget_item, View.GONE);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

}
