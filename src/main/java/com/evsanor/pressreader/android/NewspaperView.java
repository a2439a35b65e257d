/*
 * Android activity that shows one library issue page by page in a single- or double-page render
 * view, while the issue layout is loaded on a computation thread and delivered through
 * IssueLoadCallback. Touches on the page come back through RenderViewListener and
 * handleClickTarget, which turn links, cross-links, articles and media regions into page jumps,
 * other activities, in-place media or the HTML article view used for smart flow and search. The
 * navigation paths keep currentPage, the issue's stored page and the render view in step, and each
 * page change restarts the per-page reading map and refreshes the title and comment counts. Window
 * controls auto-hide 3000 ms after being shown, with immersive system UI flags in full screen.
 * releaseResources runs from both finish() and onDestroy() and stops loading, then tears down the
 * PDF controller, proxy WebView, page slider and cached highlight files.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.ArticleMarkers;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.analytics.Tracker;
import com.evsanor.pressreader.android.core.analytics.reading.frames.PageReadingMap;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.CrossLink;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.MediaItem;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.PageLink;
import com.evsanor.pressreader.android.core.layout.VideoRegion;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.IssueLoader;
import com.evsanor.pressreader.android.core.mylibrary.QueuedLibraryItem;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.KeyCodeMapper;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;
import com.evsanor.pressreader.android.newspaperview.RenderLayer;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;
import com.evsanor.pressreader.android.pageslider.PageSliderItemView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.search.SearchDatabase.SearchQuery;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;
import com.evsanor.pressreader.android.textview.TextViewDialog;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.view.AppRatingPrompt;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.AppRatingPrompt.LaterClickListener;
import com.evsanor.pressreader.android.view.MenuListItem;
import com.evsanor.pressreader.android.view.AppRatingPrompt.NeverClickListener;
import com.evsanor.pressreader.android.view.AppRatingPrompt.RateClickListener;
import com.evsanor.pressreader.android.view.ThemedPopup;
import com.evsanor.pressreader.android.view.ViewUtils;

import ep.odyssey.ImageLoader;
import ep.odyssey.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.schedulers.Schedulers;

/**
 * Implements the search controller's QueryHandler, so accept() receives submitted queries. Many
 * fields are package-private, and the static methods near the end forward to private members.
 * Helper classes such as IssueLoadCallback, ArticlePageListener and SearchArticleListener are
 * handed this activity.
 */
@com.evsanor.pressreader.android.view.RetainedAnnotation
public class NewspaperView extends BaseReaderActivity implements SearchController.QueryHandler {
    /**
     * Carries an article id across recreate(). The smart flow toggle and the article screen's
     * result store it before recreating, and onCreate moves it into restoredArticleId and clears
     * it, so only the next instance sees it.
     */
    private static String pendingArticleId;
    public MyLibraryItem issue;
    /**
     * 1-based number of the page in view, mirrored into issue.setCurrentPage. handleClickTarget
     * and onActivityResult round odd values above 1 down to even before storing them when the view
     * is not in double-page mode.
     */
    public int currentPage = 1;
    /**
     * Read once when the activity object is built. onResume and onActivityResult compare it with
     * the live setting and call recreate() when the two differ, so a new instance reads the new
     * article view mode.
     */
    final boolean smartFlowEnabled = PressReaderApplication.instance.getSettings().isNewArticleView();
    BaseRenderView renderView;
    ArticleHtmlWebViewRoot articleView;
    TextViewDialog articleClickHandler;
    View progressBar;
    ToolTipController tooltipController;
    ViewGroup contentContainer;
    String title;
    String restoredArticleId;
    /**
     * Cleared by a touch within 64 dp of the top edge and when an article opens in place.
     */
    boolean allowAutoHide = true;
    PageSliderView pageSlider;
    SearchLayout searchLayout;
    RectF pageBounds;
    private boolean fromMyLibrary;
    private ThemedPopup popupMenu;
    private MenuItem modeMenuItem;
    private String dateText;
    private boolean rightToLeft;
    private TextView pageNumberView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Starts at -1 and grows by one on each page change counted in onPageChanged and
     * syncPageState. showRateOrExit only considers the rating prompt once it exceeds 2, which
     * takes four counted changes.
     */
    private int pageChangeCount = -1;
    /**
     * Created lazily on the first video, YouTube or audio tap. Because it is a HashSet, adding an
     * item that is already present leaves a single entry.
     */
    private Set<MediaItem> mediaItems;
    /**
     * True only while onConfigurationChanged runs refreshModeMenu. updatePageTitle reads it to
     * recycle media on the current page instead of rebinding it, and to keep the set intact.
     */
    private boolean configurationChanging;
    private ViewSwitcher viewSwitcher;
    /**
     * Stays null unless the platform supports PDF and the issue has a valid PDF. It is handed to
     * each render view and to the article controller as its session, and released in
     * releaseResources.
     */
    ImageLoader pdfController;
    /**
     * Holds the issue-load subscription. releaseResources clears it, so the background load stops
     * delivering into this activity.
     */
    rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    private SignalRProxy signalRProxy;
    private Dialog storageErrorDialog;
    /**
     * Re-entry guard for the storage listener: a callback that arrives while another is being
     * handled is dropped.
     */
    private boolean storageCheckInProgress;
    /**
     * Each edit of the search field re-applies the trimmed query as highlight text on the visible
     * render view.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshSearchHighlight();
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };
    /**
     * Posted 3000 ms after setControlsVisible(true) and cancelled by any touch. It acts only if
     * the activity is alive, the action bar is up, no tooltip dialog is open, full-screen mode is
     * on and no article is shown. showControls() then hides the slider and the bars.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!NewspaperView.this.isFinishing() && NewspaperView.this.getDelegate().getSupportActionBar().isShowing()
                    && !NewspaperView.this.tooltipController.dialog.isShowing()
                    && PressReaderApplication.instance.getSettings().isFullScreenEnabled()) {
                if (NewspaperView.this.isArticleShown()) {
                    return;
                }
                NewspaperView.this.showControls();
            }
        }
    };
    /**
     * Registered in onResume and removed in onPause. An incomplete issue shows the storage error
     * on the UI thread. Once the issue is complete again and the dialog has been created, the
     * dialog is dismissed and the current page is set on the render view again.
     */
    private final DataStorageHelper.StorageStateListener storageStateListener = new DataStorageHelper.StorageStateListener() {
        @Override
        public final void onStorageStateChanged(boolean cache, boolean storage) {
            if (NewspaperView.this.storageCheckInProgress || NewspaperView.this.isFinishing()) return;
            NewspaperView.this.storageCheckInProgress = true;
            if (!NewspaperView.this.issue.isComplete()) {
                NewspaperView.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        showStorageError(NewspaperView.this);
                    }
                });
            } else if (NewspaperView.this.storageErrorDialog != null) {
                NewspaperView.this.storageErrorDialog.dismiss();
                NewspaperView.this.renderView.setCurrentPage(NewspaperView.this.issue.articleList.getPage(NewspaperView.this.currentPage));
            }
            NewspaperView.this.storageCheckInProgress = false;
        }
    };

    /**
     * Pushes the trimmed search text to the active render view, which may be either switcher
     * child, and redraws it only when it is visible. Does nothing until onCreateOptionsMenu has
     * found a search layout.
     */
    private void refreshSearchHighlight() {
        BaseRenderView view = getActiveRenderView();
        if (view != null && searchLayout != null) {
            view.setSearchText(searchLayout.getSearchView().getText().toString().trim());
            if (view.getVisibility() == View.VISIBLE) {
                view.invalidate();
            }
        }
    }

    /**
     * Resolves the issue from the intent, builds the views and starts the background layout load.
     * If no issue can be found, the activity finishes with result 1 before any view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Consumes the id left by the previous instance. Clearing the static field keeps a later,
        // unrelated launch from reopening the same article.
        restoredArticleId = pendingArticleId;
        pendingArticleId = null;
        super.onCreate(savedInstanceState);

        prepareWindow();

        // Removes word-highlight files from the cache folder; releaseResources deletes the same
        // folder again on exit.
        FileUtils.deleteRecursively(DataStorageHelper.getCacheSubdir("temp/index_word_highlight"));

        // Lookup order: with no extras, the library's current item, then the id saved by
        // onSaveInstanceState. Otherwise the first extra present among issue_folder, issue_id and
        // id is used. An id extra without a value becomes -1.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            issue = PressReaderApplication.instance.getMyLibrary().currentItem;
            if (issue == null && savedInstanceState != null && savedInstanceState.getString("current_issue_id") != null) {
                issue = PressReaderApplication.instance.getMyLibrary().getItem(savedInstanceState.getString("current_issue_id"));
            }
        } else if (extras.containsKey("issue_folder")) {
            // A folder extra builds a queued item straight from the folder and mid. The password
            // extra is kept in coverUrl, which later becomes the fourth argument of the
            // PdfDocument.
            issue = new QueuedLibraryItem(extras.getString("issue_folder"), extras.getLong("issue_mid"));
            issue.coverUrl = extras.getString("issue_password");
        } else if (extras.containsKey("issue_id")) {
            issue = PressReaderApplication.instance.getMyLibrary().getItem(extras.getString("issue_id"));
        } else if (extras.containsKey("id")) {
            issue = PressReaderApplication.instance.getMyLibrary().getItemById(extras.getLong("id", -1L));
        }
        // No issue found: the activity finishes with result 1, the same code onActivityResult
        // passes up when a child activity returns it.
        if (issue == null) {
            finishWithError();
            return;
        }

        AppLogger.instance.verbose("NewspaperView", "Issue=" + issue.getIssueId() + " Title=" + issue.getTitle());

        // Optional key map file, loaded before the page view takes focus at the end of onCreate.
        if (extras != null && extras.containsKey("key_codes_file_path")) {
            KeyCodeMapper.loadKeyMap(new File(extras.getString("key_codes_file_path")));
        }

        issue.selectAsCurrent();
        issue.markFinished();

        dateText = issue.formatDate("dd MMM yyyy");

        // Launching from My Library enables the up arrow. onOptionsItemSelected finishes on home
        // only when fromMyLibrary is set.
        if (extras != null && extras.containsKey("my_library_text")) {
            title = extras.getString("my_library_text");
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            fromMyLibrary = true;
        }

        // With hideIssueTitle set the title is empty. updateTitle restores this value whenever
        // search results are not on screen.
        title = PressReaderApplication.instance.getAppConfig().hideIssueTitle ? "" : issue.getTitle();
        setTitle(title);
        currentPage = issue.getCurrentPage();

        // Handles taps and context menus on articles in the page view. It is set to full-screen
        // display with fade-out turned off.
        articleClickHandler = new TextViewDialog(this, issue, ServiceRegistry.getOrDefault(issue.getServiceName()));
        articleClickHandler.displayOptions.fullScreenEnabled = true;
        articleClickHandler.displayOptions.fadeOutEnabled = false;

        Tracker tracker = PressReaderApplication.instance.getPaymentManager();
        issue.getYear();
        issue.getDate();
        tracker.trackPageView();
        PressReaderApplication.instance.getAnalyticsTracker().setCurrentScreen(this, issue.getYear(), "PR_Replica");
        setContentView(R.layout.newspaper_view);
        contentContainer = (ViewGroup) findViewById(R.id.newspaperview_window_content);

        tooltipController = new SmartFlowTooltipController(this, this, LayoutInflater.from(this).inflate(R.layout.tooltip_newspaper, null));

        // Controls start visible, which also schedules the first auto-hide after 3000 ms.
        setControlsVisible(true);

        // rightToLeft takes issue.isPreview(). It sets the render view's orientation and swaps the
        // two numbers of a spread in updatePageTitle.
        rightToLeft = issue.isPreview();

        pageSlider = (PageSliderView) findViewById(R.id.pageSlider);
        pageSlider.setVisibility(View.GONE);

        // The HTML article view is inflated only when smart search is on, or when smart flow is on
        // and the issue is neither a preview nor hidden. Otherwise articleView stays null and
        // every article view branch is skipped.
        boolean shouldInflate = PressReaderApplication.instance.getAppConfig().isSmartSearchEnabled() ||
                (smartFlowEnabled && !issue.isPreview() && !issue.isHidden());
        if (shouldInflate) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot);
            if (viewStub != null) {
                viewStub.inflate();
            }
            articleView = (ArticleHtmlWebViewRoot) findViewById(R.id.articleViewHTMLRoot);
            if (articleView != null) {
                // Starts INVISIBLE, because isArticleShown() treats VISIBLE as an open article.
                // searchLayout may still be null here; onCreateOptionsMenu hands it over again
                // once it is found.
                articleView.setVisibility(View.INVISIBLE);
                articleView.setSearchLayout(searchLayout);

                // In immersive full screen the window lays out under the system bars. The article
                // container is therefore inset by the status bar at the top and the navigation bar
                // at the bottom.
                if (isImmersiveFullscreen()) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.viewStubArticleHtmlWebViewRootContainer).getLayoutParams();
                    int bottom;
                    // From API 17 the bottom inset is measured as real display height minus the
                    // bottom of the visible frame, e.g. 1920 - 1776 = 144 px. Older devices use
                    // the reported navigation bar height.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        Rect rect = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                        bottom = metrics.heightPixels - rect.bottom;
                    } else {
                        bottom = DisplayUtils.getNavigationBarHeight();
                    }
                    lp.bottomMargin = bottom;

                    ((FrameLayout.LayoutParams) findViewById(R.id.viewStubArticleHtmlWebViewRootContainer).getLayoutParams())
                            .topMargin = DisplayUtils.getStatusBarHeight();
                    // Watches global layout of the decor view; onDestroy removes it again.
                    layoutListener = new KeyboardLayoutListener(this);
                    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
            }
        }
        setupRenderView();
        View view = LayoutInflater.from(this).inflate(R.layout.newspaper_view_top_bar, null);
        ((TextView) view.findViewById(R.id.date)).setText(dateText);
        pageNumberView = (TextView) view.findViewById(R.id.pages);

        android.support.v7.app.ActionBar ab = getDelegate().getSupportActionBar();
        // Tablets show the date and page numbers in a custom action bar view; phones put them into
        // the subtitle in updatePageTitle.
        if (DisplayUtils.isTablet()) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(view);
        }

        // Built at most once per activity, from the issue, the device id and key, and the value
        // stored in coverUrl.
        if (pdfController == null && PressReaderApplication.isPdfSupported() && issue.hasValidPdf()) {
            PdfDocument document = new PdfDocument(issue, PressReaderApplication.instance.appInfo.deviceId,
                    PressReaderApplication.instance.appInfo.deviceKey, issue.coverUrl);
            pdfController = new ImageLoader();
            pdfController.document = document;
        }

        progressBar = findViewById(R.id.progress_bar);
        // The issue layout is parsed on a computation thread and delivered to IssueLoadCallback on
        // the main thread.
        subscriptions.add(rx.Observable.create(new IssueLoader(issue)).subscribeOn(Schedulers.computation()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new IssueLoadCallback(this)));

        getActiveRenderView().requestFocus(View.FOCUS_DOWN);
    }

    /**
     * True on API 19 (KitKat) and later with the full-screen setting on. It controls the window
     * flags, the content padding and the article view insets.
     */
    static boolean isImmersiveFullscreen() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PressReaderApplication.instance.getSettings().isFullScreenEnabled();
    }

    /**
     * Result 1 is what the caller receives when no issue could be resolved.
     */
    private void finishWithError() {
        setResult(1);
        finish();
    }

    /**
     * Appends the render view's current reading data as a frame to the per-page map. The cast
     * relies on readingMap being the PageReadingMap that restartReadingMap creates. Any exception
     * is printed and that frame is dropped.
     */
    @Override
    protected final void saveReadingMap() {
        if (renderView != null) {
            try {
                ((PageReadingMap) readingMap).addFrame(renderView.getRenderViewReadingMapData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final ReadingFrameBatch createReadingMapSource() {
        return ReadingFrameBatch.forPages();
    }

    /**
     * Top padding is the action bar height while controls are shown, plus the status bar height in
     * immersive mode; hidden controls give an empty rect. For example, a 112 px bar and a 48 px
     * status bar give a top of 160 px.
     */
    @Override
    protected final Rect computeContentPadding(boolean shown) {
        Rect result = new Rect();
        if (shown) {
            result.top = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        }
        if (shown && isImmersiveFullscreen()) {
            result.top += DisplayUtils.getStatusBarHeight();
        }
        return result;
    }

    /**
     * Stops storage callbacks, records the interaction time, and pauses reading stats of a visible
     * article, so time in the background is not added to them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        DataStorageHelper.removeStorageListener(storageStateListener);
        lastInteractionTime = System.currentTimeMillis();

        if (articleView != null && articleView.getArticleController() != null &&
                articleView.getVisibility() == View.VISIBLE) {
            articleView.getArticleController().setReadingStatsRunning(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (issue == null) {
            finishWithError();
        }

        // An issue that is no longer complete ends the reader with result 3, which
        // onActivityResult in a parent reader also passes on.
        if (!issue.isComplete()) {
            setResult(3);
            finish();
            return;
        }

        // The smart flow setting changed while paused: recreate so the final field is read again.
        if (smartFlowEnabled != PressReaderApplication.instance.getSettings().isNewArticleView()) {
            recreate();
        }

        if (articleView != null && articleView.getArticleController() != null) {
            // WebView.resumeTimers is process-wide, so it restarts JavaScript timers for all
            // WebViews, not only the article view.
            articleView.getArticleController().webView.resumeTimers();
            if (articleView.getVisibility() == View.VISIBLE) {
                articleView.getArticleController().setReadingStatsRunning(true);
            }
        }

        // Paired with the removal in onPause.
        DataStorageHelper.addStorageListener(storageStateListener);

        resumeReadingSession();

        if (searchLayout != null) {
            searchLayout.restoreQuery();
        }
    }

    /**
     * Asks the article page's script to close its open dialogs, only while the article view is
     * visible. Called before menu actions and when search suggestions gain focus.
     */
    private void hideArticleDialogs() {
        if (articleView != null && articleView.getArticleController() != null && articleView.getVisibility() == View.VISIBLE) {
            articleView.getArticleController().runJavaScript("TextViewAPI.HideAllDialogs()");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be rebuilt many times through supportInvalidateOptionsMenu. Removing the
        // watcher first stops the same search field from collecting it twice.
        if (searchLayout != null) {
            searchLayout.getSearchView().removeTextChangedListener(searchTextWatcher);
        }
        getMenuInflater().inflate(R.menu.newspaper_view, menu);

        Drawable icon = menu.findItem(R.id.menu_actions).getIcon();
        if (icon != null) {
            // mutate() gives this icon its own state, so the white tint does not carry over to
            // other users of the same drawable. The colour int -1 is 0xFFFFFFFF.
            icon.mutate();
            icon.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
        }

        // Search is offered when smart search is on and the layout is either not loaded yet or has
        // at least one page with articles.
        if (PressReaderApplication.instance.getAppConfig().isSmartSearchEnabled()
                && (issue.articleList == null || issue.articleList.hasPagesWithArticles())) {
            searchLayout = (SearchLayout) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
            if (searchLayout != null) {
                searchLayout.restoreQuery();
                searchLayout.setSuggestionOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public final void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            NewspaperView.this.hideArticleDialogs();
                        }
                    }
                });
                searchLayout.getSearchView().addTextChangedListener(searchTextWatcher);
                // Submitted queries are routed to accept() in this activity.
                searchLayout.getController().listener = this;
                if (articleView != null) {
                    articleView.setSearchLayout(searchLayout);
                }
            }
        } else {
            menu.findItem(R.id.menu_search).setVisible(false);
        }

        modeMenuItem = menu.findItem(R.id.menu_mode);
        // The single/double toggle appears only with a view switcher and outside portrait, and is
        // hidden whenever an article is open.
        modeMenuItem.setVisible(hasViewSwitcher() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
        if (isArticleShown()) {
            modeMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    final boolean isArticleShown() {
        return articleView != null && articleView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu action first closes the dialogs inside the article page.
        hideArticleDialogs();
        if (item.getItemId() == R.id.menu_actions) {
            showActionMenu();
            return true;
        } else if (item.getItemId() == R.id.menu_mode) {
            // The chosen mode is stored under the issue.getYear() key, which refreshModeMenu reads
            // back after rotation.
            if (isDoublePageMode()) {
                if (isDoublePageMode()) {
                    if (issue != null) {
                        PressReaderApplication.instance.getSettings().setDoublePageEnabled(issue.getYear(), false);
                    }
                    showSinglePageMode();
                }
            } else if (!isDoublePageMode()) {
                if (issue != null) {
                    PressReaderApplication.instance.getSettings().setDoublePageEnabled(issue.getYear(), true);
                }
                showDoublePageMode();
            }

            return true;
        } else if (item.getItemId() == android.R.id.home && fromMyLibrary) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The article controller and the click handler see every result first. The switch then handles
     * this activity's request codes: 1 from openArticle, 3 from the action menu's listen item,
     * plus 2 and 511.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (articleView != null && articleView.getArticleController() != null) {
            articleView.getArticleController().onActivityResult(requestCode, resultCode, data);
        }
        if (articleClickHandler != null) {
            articleClickHandler.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // 511 with RESULT_OK (-1) closes the reader.
            case 511:
                if (resultCode == -1) {
                    finish();
                }
                break;
            // Results 1 and 3 from the article screen are the codes this activity uses for a
            // missing or incomplete issue, so they are passed up and the reader closes.
            case 1:
                switch (resultCode) {
                    case 1:
                    case 3:
                        setResult(resultCode);
                        finish();
                        break;
                    // RESULT_CANCELED (0): go to the page the article screen reports, defaulting
                    // to the current page.
                    case 0:
                        if (data != null) {
                            int pageNumber = data.getIntExtra("com.evsanor.pressreader.android.PageNumber", currentPage);
                            // Outside double-page mode an odd page above 1 is rounded down to
                            // even, e.g. 7 becomes 6, while 8 and 1 stay as they are. Most
                            // navigation paths below use the same rule.
                            if (pageNumber > 1 && !isDoublePageMode()) {
                                pageNumber -= pageNumber % 2;
                            }
                            if (pageNumber != currentPage) {
                                currentPage = pageNumber;
                                issue.setCurrentPage(pageNumber);
                            }
                        }

                        // No page object, meaning the issue or its loaded layout is missing,
                        // closes the reader.
                        Page page = getCurrentPageItem();
                        if (page == null) {
                            finish();
                        } else {
                            renderView.setCurrentPage(page);
                            // If smart flow was toggled from the article screen, the returned
                            // article id goes into the static field and the activity is recreated,
                            // so the new instance can reopen it.
                            if (smartFlowEnabled != PressReaderApplication.instance.getSettings().isNewArticleView()) {
                                if (data != null) {
                                    pendingArticleId = data.getStringExtra("com.evsanor.pressreader.android.ArticleId");
                                }
                                recreate();
                            }
                        }
                        break;
                }
                break;
            case 2:
                // Results 1, 2 and 3 end the reader with the same code. Otherwise RESULT_OK with
                // data moves to the reported page, and anything else re-reads the issue's stored
                // page.
                if (resultCode != 3 && resultCode != 1 && resultCode != 2) {
                    if (resultCode == -1 && data != null) {
                        int pageNumber = data.getIntExtra("com.evsanor.pressreader.android.PageNumber", currentPage);
                        if (pageNumber > 1 && !isDoublePageMode()) {
                            pageNumber -= pageNumber % 2;
                        }
                        if (pageNumber != currentPage) {
                            currentPage = pageNumber;
                            issue.setCurrentPage(pageNumber);
                        }
                    } else {
                        currentPage = issue.getCurrentPage();
                    }

                    renderView.setCurrentPage(getCurrentPageItem());
                } else {
                    setResult(resultCode);
                    finish();
                }
                break;
            case 3:
                // Result 3 with an article id opens that article in the article view if one is
                // shown. Otherwise the page view turns to the article's section and showArticle is
                // called on it.
                if (resultCode == 3 && issue.articleList != null) {
                    Article article = issue.articleList.findArticle(data.getStringExtra("article_id"));
                    if (article != null) {
                        if (isArticleShown()) {
                            openArticle(article);
                        } else {
                            renderView.setCurrentPage(article.section);
                            renderView.showArticle(article);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the issue id that onCreate falls back to when restarted without extras.
        super.onSaveInstanceState(outState);
        outState.putString("current_issue_id", issue.getIssueId());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open action menu is dismissed and rebuilt 250 ms later, so it is laid out again for
        // the new configuration.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            popupMenu = null;
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    showActionMenu();
                }
            }, 250L);
        }
        // The flag spans only refreshModeMenu, so any updatePageTitle run during it recycles
        // current-page media instead of rebinding it.
        configurationChanging = true;
        refreshModeMenu();
        configurationChanging = false;

        // Shows the tooltip again after 1000 ms.
        tooltipController.display(1000L);
    }

    private boolean hasViewSwitcher() {
        return viewSwitcher != null;
    }

    /**
     * Re-selects the page mode for the current orientation. In landscape with a switcher, the mode
     * item is shown and the stored per-year choice decides. Otherwise showDoublePageMode runs and
     * the item is hidden. Skipped while an article is shown.
     */
    final void refreshModeMenu() {
        if (isArticleShown()) {
            return;
        }

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && hasViewSwitcher()) {
            if (modeMenuItem != null) {
                modeMenuItem.setVisible(true);
            }
            if (issue != null && PressReaderApplication.instance.getSettings().isDoublePageEnabled(issue.getYear())) {
                showDoublePageMode();
            } else {
                showSinglePageMode();
            }
        } else {
            showDoublePageMode();

            if (modeMenuItem != null) {
                modeMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Re-binds renderView. The stub is inflated only on the first call, because a ViewStub removes
     * itself from the hierarchy when inflated and later lookups return null. A screenSize of 3 or
     * more takes the double-page layout with its ViewSwitcher; smaller screens take the single
     * page layout.
     */
    private void setupRenderView() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewStub);
        if (viewStub != null) {
            if (DisplayUtils.screenSize >= 3) {
                viewStub.setLayoutResource(R.layout.newspaper_view_doublepage);
            } else {
                viewStub.setLayoutResource(R.layout.newspaper_view_singlepage);
            }

            viewStub.inflate();
        }

        viewSwitcher = (ViewSwitcher) findViewById(R.id.newspaper_view_switcher);
        // With a switcher the current child is the render view; without one it is the fixed single
        // view.
        renderView = (viewSwitcher != null ? (BaseRenderView) viewSwitcher.getCurrentView() : (BaseRenderView) findViewById(R.id.newspaper_view_single));

        Configuration config = getResources().getConfiguration();
        boolean isDoubleViewVisible = viewSwitcher != null && (renderView instanceof DoublePageNewspaperView);
        // In portrait the switcher is moved off a DoublePageNewspaperView child and renderView is
        // read again.
        if ((isDoubleViewVisible && (config.orientation == Configuration.ORIENTATION_PORTRAIT || !hasViewSwitcher()))) {
            viewSwitcher.showNext();
            renderView = (viewSwitcher != null ? (BaseRenderView) viewSwitcher.getCurrentView() : (BaseRenderView) findViewById(R.id.newspaper_view_single));
        }

        // A layout without a render view cannot show pages, so the activity closes.
        if (renderView == null) {
            finish();
            return;
        }

        // Each call re-initialises the chosen view with the PDF flag and controller, background
        // colour, orientation, reading-map listener and render listener, so a view switched in by
        // a mode change is fully wired.
        renderView.setPdf(pdfController != null);

        renderView.initialize();
        renderView.setBackgroundColor(issue.getIssueType());
        renderView.setRightToLeftOrientation(rightToLeft);
        renderView.setController(pdfController);
        // Each reading-map change reported by the render view starts a fresh per-page map.
        renderView.setReadingMapListener(new BaseRenderView.ReadingMapListener() {
            @Override
            public final void onReadingMapChanged() {
                restartReadingMap();
            }
        });
        renderView.setListener(new RenderViewListener());
        // Outside full screen the render view gets the action bar height and the slider section
        // height as padding, each plus 2 px.
        if (!PressReaderApplication.instance.getSettings().isFullScreenEnabled()) {
            renderView.setPaddingTop(
                    getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + 2,
                    getResources().getDimensionPixelSize(R.dimen.slider_sections_height) + 2
            );
        }

        renderView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles media first, then writes the page label. getPages(false) is indexed with the 1-based
     * current page, so page 1 is element 0.
     */
    public void updatePageTitle() {
        // Outside a configuration change each media item is rebound to the content container and
        // the set is emptied. During one, items on the current page are recycled, others are
        // rebound, and the set is kept.
        if (mediaItems != null && mediaItems.size() > 0) {
            for (MediaItem mediaItem : mediaItems) {
                if (configurationChanging && mediaItem.getPageNumber() == currentPage) {
                    mediaItem.recycle();
                } else {
                    mediaItem.bindView(contentContainer);
                }
            }
            if (!configurationChanging) {
                mediaItems.clear();
            }
        }

        if (issue != null && issue.articleList != null) {
            Page page = (Page) issue.articleList.getPages(false).get(issue.getCurrentPage() - 1);
            // Outside double-page mode, a right-hand inner page steps back to its left partner:
            // page 7 on the right becomes 6.
            if (!isDoublePageMode() && !page.isLastPage() && !page.isFirstPage() && page.isRightHandPage()) {
                page = page.previousPage();
            }

            String pageTitle;
            // In double-page mode, and on the first and last pages, the label shows one number.
            // Other pages show the pair, "6 - 7", or "7 - 6" when rightToLeft is set. The second
            // format argument is issue.getArticleCount().
            if (isDoublePageMode() || page.isLastPage() || page.isFirstPage()) {
                pageTitle = String.format(getString(R.string.title_page), page.pageNumber, issue.getArticleCount());
            } else if (rightToLeft) {
                pageTitle = String.format(getString(R.string.title_page), (page.pageNumber + 1) + " - " + page.pageNumber, issue.getArticleCount());
            } else {
                pageTitle = String.format(getString(R.string.title_page), page.pageNumber + " - " + (page.pageNumber + 1), issue.getArticleCount());
            }
            // Tablets write to the custom top bar; phones write to the subtitle after the date.
            if (DisplayUtils.isTablet()) {
                pageNumberView.setText(pageTitle);
            } else {
                getDelegate().getSupportActionBar().setSubtitle(dateText + " | " + pageTitle);
            }
        }
    }

    // extra handling of some gestures

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch cancels the pending auto-hide. Only setControlsVisible(true) posts it again.
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.removeCallbacks(hideControlsRunnable);
        // The limit is 64 dp in pixels, e.g. 128 px at density 2.0.
        if (ev.getY() <= DisplayUtils.density * 64.0F) {
            // A touch near the top edge blocks auto hide
            allowAutoHide = false;
        }
        if (pageSlider != null) {
            PageSliderView slider = pageSlider;
            if (slider.getVisibility() == View.VISIBLE && PageSliderView.isFullyVisible(slider.pagesScroller)) {
                // The display height minus both slider rows marks the slider's top edge; e.g. 1280
                // - (80 + 200) puts the limit at 1000 px.
                Display display = ((WindowManager) PressReaderApplication.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // A touch above the slider brings its auto hide forward to 300 ms, while more
                // than 500 ms (300 + 200) remain before it would hide.
                if (ev.getY() > 0.0F
                        && ev.getY() < display.getHeight() - (slider.sectionScroller.getHeight() + slider.pagesScroller.getHeight())
                        && slider.autoHideAt > 0L && System.currentTimeMillis() + 300L + 200L < slider.autoHideAt) {
                    slider.scheduleAutoHide(300L);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    // Click handlers

    public void handleClickTarget(Object target) {
        // Resolve link
        if (target instanceof Link) {
            final Link link = (Link) target;

            // Link types compare case-insensitively, and an unknown type does nothing. Phone and
            // Email start the dialer and the mail composer; if no app handles them, the exception
            // is printed and the tap is ignored.
            if (link.type.equalsIgnoreCase("Phone")) {
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", link.target, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (link.type.equalsIgnoreCase("Email")) {
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", link.target, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (link.type.equalsIgnoreCase("Url")) {
                String url = link.target;

                if (!url.startsWith("http")) {
                    url = String.format("http://%s", link.target);
                }
                final String targetUrl = url;
                // The user confirms before the link opens outside the app. The literal brand word
                // in the message is replaced by this app's name.
                new android.support.v7.app.AlertDialog.Builder(NewspaperView.this).setTitle(R.string.app_name)
                        .setMessage(getString(R.string.navigate_external_link, url).replace("PressReader", getString(R.string.app_name)))
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(targetUrl));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
            } else if (link.type.equalsIgnoreCase("Page")) {
                // Page links carry the page number as text. A non-numeric target throws
                // NumberFormatException, which the catch prints and ignores.
                try {
                    int pageNumber = Integer.parseInt(link.target);
                    if (pageNumber > 1 && !isDoublePageMode()) {
                        pageNumber -= pageNumber % 2;
                    }
                    // Only a different page triggers navigation; a link to the page already shown
                    // does nothing.
                    if (pageNumber != currentPage) {
                        currentPage = pageNumber;
                        issue.setCurrentPage(pageNumber);
                        renderView.setCurrentPage(getCurrentPageItem());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (target instanceof CrossLink) {
            try {
                // The cross-link resolves to an article whose section page gets the same rounding.
                // A different page is tracked, shown and the article shown on it. On the same page
                // nothing happens, and a failed resolve lands in the catch.
                Article article = ((CrossLink) target).resolveArticle();

                int pageNumber = article.section.pageNumber;
                if (pageNumber > 1 && !isDoublePageMode()) {
                    pageNumber -= pageNumber % 2;
                }
                if (pageNumber != currentPage) {
                    currentPage = pageNumber;
                    issue.setCurrentPage(pageNumber);
                    Tracker tracker = PressReaderApplication.instance.getPaymentManager();
                    issue.getYear();
                    issue.getDate();
                    tracker.trackPageNumber(currentPage);
                    renderView.setCurrentPage(getCurrentPageItem());
                    renderView.showArticle(article);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (target instanceof PageLink) {
            // Same rounding and tracking as cross-links, without showing an article.
            PageLink link = (PageLink) target;
            try {
                int pageNumber = link.pageNumber;
                if (pageNumber > 1 && !isDoublePageMode()) {
                    pageNumber -= pageNumber % 2;
                }
                if (pageNumber != currentPage) {
                    currentPage = pageNumber;
                    issue.setCurrentPage(pageNumber);
                    Tracker tracker = PressReaderApplication.instance.getPaymentManager();
                    issue.getYear();
                    issue.getDate();
                    tracker.trackPageNumber(currentPage);
                    renderView.setCurrentPage(getCurrentPageItem());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (target instanceof Article) {
            openArticle((Article) target);
        } else if (target instanceof MediaItem) {
            MediaItem item = (MediaItem) target;
            // Video, YouTube and audio play in place over the page. The item is cast to
            // VideoRegion, records the page it started on, and is kept in mediaItems so that back
            // and updatePageTitle can reach it.
            switch (item.getMediaType()) {
                case video:
                case youtube:
                case audio:
                    if (mediaItems == null) {
                        mediaItems = new HashSet<>();
                    }
                    VideoRegion videoRegion = (VideoRegion) item;
                    videoRegion.setPageNumber(currentPage);
                    videoRegion.attachVideo(this, contentContainer);
                    mediaItems.add(item);
                    break;
                // Galleries and web content open in their own activities.
                case imageGallery:
                    PressReaderApplication.instance.getSharedState();
                    Intent intent = new Intent(PressReaderApplication.instance, ArticleImageGallery.class);
                    intent.putStringArrayListExtra("resource_ids", item.getGalleryLinks());
                    startActivity(intent);
                    break;
                case webView:
                    PressReaderApplication.instance.getSharedState();
                    startActivity(IntentFactory.webViewerIntent(item.getWebViewUrl()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides the slider and the bars through setControlsVisible(false), then returns key focus to
     * the page view. Used by the auto-hide runnable, canvas taps and back.
     */
    final void showControls() {
        if (pageSlider != null) {
            pageSlider.setSliderShown(false, true);
        }
        setControlsVisible(false);
        if (renderView != null) {
            renderView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Returns the page object for the 1-based issue.getCurrentPage(), so page 3 is element 2.
     * Returns null when the issue or its loaded layout is missing, as after releaseResources.
     */
    final Page getCurrentPageItem() {
        if (issue == null) {
            return null;
        }

        Issue issueData = issue.articleList;
        if (issueData != null && issueData.getPages(false) != null) {
            return (Page) issueData.getPages(false).get(issue.getCurrentPage() - 1);
        }

        return null;
    }

    /**
     * False while no render view exists, so the even-page rounding then applies.
     */
    final boolean isDoublePageMode() {
        return renderView != null && renderView.isDoublePage();
    }

    // Back mechanics
    @Override
    public void onBackPressed() {
        // Back goes in order: the article controller's goBack, then hiding a fully shown slider,
        // then the media items, then rate-or-exit.
        if (isArticleShown()) {
            articleView.getArticleController().goBack();
        } else if (pageSlider != null && PageSliderView.isFullyVisible(pageSlider.pagesScroller)) {
            // In full screen the slider hides together with the bars; otherwise only the slider
            // hides.
            if (PressReaderApplication.instance.getSettings().isFullScreenEnabled()) {
                showControls();
            } else {
                pageSlider.setSliderShown(false, false);
            }
        } else if (mediaItems != null && mediaItems.size() > 0) {
            // empty stays true only if no media item handled the press; each item that did is
            // removed from the set.
            boolean empty = true;
            for (final Iterator<MediaItem> iter = mediaItems.iterator(); iter.hasNext(); ) {
                if (iter.next().handleClick(contentContainer)) {
                    iter.remove();
                    empty = false;
                }
            }
            if (empty) {
                showRateOrExit();
            }
        } else {
            showRateOrExit();
        }
    }

    private void showRateOrExit() {
        // The rating prompt needs more than two counted page changes, the prompt not disabled, the
        // settings asking for it, at least one service with isFirstType(), and at least 7 library
        // items with isFinished(). With 6 finished items, back simply exits.
        if (pageChangeCount > 2) {
            AppRatingPrompt prompt = new AppRatingPrompt(this);
            boolean ratePromptDisabled = PressReaderApplication.instance.getAppConfig().rateUsDisable;
            boolean shouldAsk = false;
            if (!ratePromptDisabled && PressReaderApplication.instance.getSettings().shouldAskRate()) {
                boolean hasActivatedService = false;
                for (Service service : PressReaderApplication.instance.getSessionManager().getServices(false, false)) {
                    if (service.isFirstType()) {
                        hasActivatedService = true;
                        break;
                    }
                }
                if (hasActivatedService) {
                    int openedCount = 0;
                    for (MyLibraryItem item : PressReaderApplication.instance.getMyLibrary().getItems()) {
                        if (item.isFinished()) {
                            openedCount++;
                        }
                    }
                    shouldAsk = openedCount >= 7;
                }
            }
            if (shouldAsk) {
                // Ask state 2 is written as the prompt is built, before any button is pressed.
                PressReaderApplication.instance.getSettings().setRateAsk(2);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(prompt.context);
                builder.setTitle(R.string.rate_us);
                builder.setMessage(prompt.context.getString(R.string.rate_body, prompt.context.getString(R.string.app_name)));
                builder.setPositiveButton(R.string.rate, new RateClickListener(prompt));
                builder.setNeutralButton(R.string.rate_ask_later, new LaterClickListener(prompt));
                builder.setNegativeButton(R.string.rate_do_not_ask_anymore, new NeverClickListener(prompt));
                builder.create().show();
                return;
            }
        }
        // An IllegalStateException from the base back handling is swallowed, so that press does
        // nothing.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Needs the loaded layout and a complete issue. With smart flow usable, the article opens in
     * place and the bars stay up. Otherwise the article screen starts for request 1. Page
     * rendering stops when an article opened, and the analytics screen is set in either case.
     */
    protected final void openArticle(Article article) {
        if (issue.articleList == null) {
            return;
        }
        if (!issue.isComplete()) {
            return;
        }
        boolean opened = true;
        if (smartFlowEnabled && articleView != null && !issue.isPreview() && !issue.isHidden()) {
            articleView.showSmartFlow(article);
            allowAutoHide = false;
            setControlsVisible(true);
            Tracker tracker = PressReaderApplication.instance.getPaymentManager();
            issue.getYear();
            issue.getDate();
            tracker.trackArticleView();
        } else if (article != null) {
            startActivityForResult(PressReaderApplication.instance.getSharedState().articleIntent(article.getKey()), 1);
        } else {
            opened = false;
        }
        if (opened) {
            renderView.stopRendering();
        }
        PressReaderApplication.instance.getAnalyticsTracker().setCurrentScreen(this, issue.getIssueId(), "PR_Issue_Flow");
    }

    /**
     * With a switcher this is its current child, which can differ from renderView until
     * setupRenderView reads it again; otherwise it is renderView.
     */
    final BaseRenderView getActiveRenderView() {
        if (viewSwitcher != null) {
            return (BaseRenderView) viewSwitcher.getCurrentView();
        }
        return renderView;
    }

    /**
     * Captures the current view's state, flips the switcher when its current child is not a
     * SinglePageNewspaperView, re-binds through setupRenderView, and restores the state on the
     * bound view. Without a switcher the state is captured and restored on the same view.
     */
    private void showDoublePageMode() {
        if (isFinishing()) {
            return;
        }

        if (modeMenuItem != null) {
            modeMenuItem.setIcon(R.drawable.i_doublepage);
        }
        BaseRenderView.BaseRenderViewState currentState = null;
        if (viewSwitcher != null) {
            if (viewSwitcher.getCurrentView() instanceof BaseRenderView) {
                BaseRenderView currentRenderView = ((BaseRenderView) viewSwitcher.getCurrentView());
                if (currentRenderView.hasState()) {
                    currentState = currentRenderView.getRenderViewState();
                }
            }
            // The outgoing view stops rendering before the flip.
            if (!(viewSwitcher.getCurrentView() instanceof SinglePageNewspaperView)) {
                if (renderView != null) {
                    renderView.stopRendering();
                }
                viewSwitcher.showNext();
            }
        } else if (renderView != null) {
            BaseRenderView currentRenderView = renderView;
            if (currentRenderView.hasState()) {
                currentState = currentRenderView.getRenderViewState();
            }
        }

        setupRenderView();

        if (issue.articleList != null) {
            // Without usable saved state, a fresh state points at currentPage; otherwise
            // currentPage follows the saved page.
            if (currentState == null || currentState.page == null) {
                currentState = new BaseRenderView.BaseRenderViewState();
                currentState.page = issue.articleList.getPage(currentPage);
            }
            if (currentState.page != null) {
                currentPage = currentState.page.pageNumber;
            }
            renderView.setCurrentPage(currentState.page);
            renderView.restoreRenderViewState(currentState);
        }

        refreshSearchHighlight();
    }

    /**
     * Needs a switcher. It flips off a double-page child, re-binds, rounds the page down to even
     * (5 becomes 4, 1 stays), and restores any captured state.
     */
    private void showSinglePageMode() {
        if (isFinishing() || viewSwitcher == null) {
            return;
        }

        if (modeMenuItem != null) {
            modeMenuItem.setIcon(R.drawable.i_singlepage);
        }

        BaseRenderView.BaseRenderViewState currentState = null;
        BaseRenderView currentRenderView = (BaseRenderView) viewSwitcher.getCurrentView();
        if (currentRenderView != null) {
            if (currentRenderView.hasState()) {
                currentState = currentRenderView.getRenderViewState();
            }
            if (currentRenderView.isDoublePage()) {
                if (renderView != null) {
                    renderView.stopRendering();
                }
                viewSwitcher.showNext();
            }
        }

        setupRenderView();

        if (currentPage > 1) {
            currentPage = (currentPage / 2) * 2;
        }
        if (issue.articleList != null) {
            renderView.setCurrentPage(issue.articleList.getPage(currentPage));
            if (currentState != null) {
                renderView.restoreRenderViewState(currentState);
            }
        }

        refreshSearchHighlight();
    }

    @Override
    protected void onDestroy() {
        // The layout listener exists only in immersive full screen with an article view. API 16
        // renamed the removal method, hence the two branches.
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                //noinspection deprecation
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
        // Shared resources go first. Then the render view's listeners are detached, so it no
        // longer calls into this activity, and all views under the window root are unbound.
        releaseResources();

        if (renderView != null) {
            BaseRenderView view = renderView;
            view.stopRendering();
            view.setOnTouchListener(null);
            view.setListener(null);
        }
        renderView = null;

        View rootView = findViewById(R.id.newspaperview_window);
        if (rootView != null) {
            ViewUtils.unbindViews(rootView);
        }
        super.onDestroy();
    }

    /**
     * Runs from finish() and again from onDestroy(). Most parts null their field once released, so
     * the second run skips them.
     */
    private void releaseResources() {
        subscriptions.clear();

        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.removeCallbacks(hideControlsRunnable);
        if (tooltipController != null) {
            tooltipController.cancelScheduled();
        }

        if (issue != null) {
            // Dropping the loaded layout makes getCurrentPageItem return null and ends article
            // lookups on this issue.
            issue.articleList = null;
        }
        if (pdfController != null) {
            pdfController.release();
            pdfController = null;
        }

        if (signalRProxy != null) {
            // The listener is cleared at once, so late bridge messages are ignored. Blanking and
            // destroying the WebView is posted to the main thread, where WebView calls must run.
            final SignalRProxy proxy = signalRProxy;
            proxy.messageListener = null;
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    proxy.loadUrl("about:blank");
                    proxy.destroy();
                }
            });
            signalRProxy = null;
        }

        if (articleClickHandler != null) {
            articleClickHandler.release();
            articleClickHandler = null;
        }

        if (pageSlider != null) {
            // Callbacks are removed and auto-hide cancelled before the slider's handler is nulled.
            // The background runner and the high-quality render task stop before pages are
            // cleared, and item views lose their click listeners and item references.
            PageSliderView slider = pageSlider;
            slider.unavailable = true;
            slider.listener = null;
            slider.currentPage = null;
            slider.handler.removeCallbacks(slider.renderTimeout);
            slider.cancelAutoHide();
            slider.handler = null;
            slider.m_BackgroundRunner.shutdown();
            if (slider.m_HighQualityRenderTask != null) {
                slider.m_HighQualityRenderTask.cancel();
            }
            slider.clearPages();
            for (int i = 0; i < slider.sectionScroller.scrollViewChild.getChildCount(); i++) {
                View child = slider.sectionScroller.scrollViewChild.getChildAt(i);
                PageSliderItemView tag = (PageSliderItemView) child.getTag();
                child.setOnClickListener(null);
                if (tag != null) {
                    tag.item = null;
                }
            }
            // The zip file is nulled even if closing it fails.
            if (slider.zipFile != null) {
                try {
                    slider.zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    slider.zipFile = null;
                }
            }
            slider.sectionScroller.scrollView.setOnTouchListener(null);
            slider.pagesScroller.scrollView.scrollListener = null;
            slider.sectionScroller.scrollView.scrollListener = null;
            slider.pagesScroller.scrollView.setOnTouchListener(null);
            slider.touchedView = null;
            pageSlider = null;
        }

        FileUtils.deleteRecursively(DataStorageHelper.getCacheSubdir("temp/index_word_highlight"));
    }

    /**
     * Shows the query's results in the article view on the main thread and brings the bars up.
     * Returns false when there is no article view to show them.
     */
    @Override
    public final boolean accept(final SearchQuery query) {
        if (articleView != null) {
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    articleView.showSearch(query);
                    setControlsVisible(true);
                }
            });

            return true;
        }
        return false;
    }

    public final void refreshCommentsCount() {
        // Without a network nothing happens. Otherwise a proxy WebView is created once on the UI
        // thread, and a background task gathers the displayed pages' article keys.
        if (!NetworkUtils.isConnected()) {
            return;
        }

        if (signalRProxy == null) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    signalRProxy = new SignalRProxy(getBaseContext());
                    SignalRProxy proxy = signalRProxy;
                    SignalRProxy.MessageListener listener = new SignalRProxy.MessageListener() {
                        @Override
                        public final void onMessage(String articleKey, String commentsCount) {
                            Article article = issue.articleList.findArticle(articleKey);
                            if (article != null) {
                                article.pageSpan = Integer.valueOf(commentsCount);
                                renderView.getDisplayBox().clearCache();
                                renderView.postInvalidate();
                            }
                        }
                    };
                    if (proxy.enabled) {
                        proxy.messageListener = listener;
                        String path = new File(OnlineResource.onlineViewFiles.getDirectory(), "signalrproxy.html").getAbsolutePath();
                        proxy.loadUrl("file://" + (path.startsWith("/") ? "" : "/") + path);
                    }
                }
            });
        }

        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("NewspaperView updateCommentsCount") {
            @Override
            public final void run() {
                // The task checks isFinishing at several points, because its loops and loadPages
                // run while the activity may be closing.
                if (isFinishing()) {
                    return;
                }

                // Collects each displayed layer's page number and a comma-separated list of
                // article keys, e.g. "A1,A2,B7".
                List<Integer> pages = new ArrayList<>();
                StringBuilder keysBuilder = new StringBuilder();
                for (RenderLayer layer : renderView.getDisplayBox().getLayers()) {
                    if (layer.page != null) {
                        pages.add(layer.page.pageNumber);
                        if (layer.page != null && layer.page.articles != null) {
                            for (Article article : layer.page.articles) {
                                if (keysBuilder.length() > 0) {
                                    keysBuilder.append(",");
                                }
                                keysBuilder.append(article.getKey());

                                if (isFinishing()) {
                                    return;
                                }
                            }
                        }
                    }
                }

                // After issue.loadPages, each article's pageSpan, lastPage and columnIndex go to
                // the article view as count, likes and dislikes.
                issue.loadPages(pages);

                if (isFinishing()) {
                    return;
                }

                if (articleView != null && articleView.getArticleController() != null) {
                    for (RenderLayer layer : renderView.getDisplayBox().getLayers()) {
                        if (layer.page != null) {
                            pages.add(layer.page.pageNumber);
                            if (layer.page != null && layer.page.articles != null) {
                                for (Article article : layer.page.articles) {
                                    if (articleView != null && articleView.getArticleController() != null) {
                                        articleView.getArticleController().updateDynamicArtInfo(String.format(
                                                "{ commentsCounts:[ { artId:'%s', count:%d, likes:%d, dislikes:%d } ] }",
                                                article.getKey(), article.pageSpan, article.lastPage, article.columnIndex)
                                        );
                                    }
                                }
                            }
                        }
                    }
                }

                // The hub topic is subscribed with all gathered keys, and the page cache is
                // cleared so new counts draw.
                if (signalRProxy != null) {
                    signalRProxy.subscribeHubTopic("comments-count-stream", keysBuilder.toString());
                }

                if (isFinishing()) {
                    return;
                }
                if (renderView != null) {
                    renderView.getDisplayBox().clearCache();
                    renderView.postInvalidate();
                }
            }
        });
    }

    /**
     * Resources are released before the base finish, ahead of the later onDestroy.
     */
    @Override
    public void finish() {
        releaseResources();
        super.finish();
    }

    // Actions Menu
    private void showActionMenu() {
        // The popup is rebuilt on each call, and the previous one is dismissed first.
        View anchorView = findViewById(R.id.menu_actions);
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        popupMenu = ThemedPopup.create(this);
        List<MenuListItem> actions = new ArrayList<>();
        // The issue's article list is there only once it has loaded.
        if (issue.isReadyToOpen() && issue.articleList != null) {
            actions.add(new MenuListItem(0, R.drawable.i_radio_light, PressReaderApplication.instance.getString(R.string.btn_listen), null, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem i, int flags) {
                    popupMenu.dismiss();

                    Intent intent = PressReaderApplication.instance.getSharedState().radioIntent(issue.getTitle(), issue.getYear(),
                            issue.getDateString(), issue.getServiceName(), true);
                    // The radio screen starts at the first article of the current page when past
                    // page 1. On page 1, or on a page without articles, it uses the next page's
                    // first article, but only outside double-page mode and while getCurrentPage()
                    // is below issue.getArticleCount(). E.g. page 1 picks page 2's first article.
                    List<Article> articles = issue.articleList.getPage(issue.getCurrentPage()).articles;
                    if (articles != null && articles.size() > 0 && issue.getCurrentPage() > 1) {
                        intent.putExtra("issue_article_id", articles.get(0).getRegionId());
                    } else if (issue.getCurrentPage() < issue.getArticleCount() && !isDoublePageMode()) {
                        articles = issue.articleList.getPage(issue.getCurrentPage() + 1).articles;
                        if (articles != null && articles.size() > 0) {
                            intent.putExtra("issue_article_id", articles.get(0).getRegionId());
                        }
                    }

                    // Request 3 brings a chosen article back through onActivityResult.
                    startActivityForResult(intent, 3);
                }
            }));
        }

        if (isArticleShown()) {
            // Font size is handled by the article page's own script menu.
            actions.add(new MenuListItem(0, R.drawable.am_font, PressReaderApplication.instance.getString(R.string.btn_font_size), null, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem i, int flags) {
                    popupMenu.dismiss();
                    articleView.getArticleController().runJavaScript("TextViewAPI.ShowFontsMenu()");
                }
            }));
        }

        // Smartflow menu
        if (articleView != null && smartFlowEnabled) {
            boolean translate = false;
            // Translation needs a layout with articles, a default service, isUnreachable() true,
            // at least one valid service, a connection and the app's translate switch. It also
            // needs either an open article or a downloaded, unpinned issue that is not hidden.
            if (issue.articleList != null && issue.articleList.hasArticles()
                    && ServiceRegistry.getDefault() != null && PressReaderApplication.instance.getSessionManager().isUnreachable()) {
                for (Service service : PressReaderApplication.instance.getSessionManager().getServices(false, false)) {
                    if (service.valid) {
                        translate = true;
                        break;
                    }
                }
                translate = translate && NetworkUtils.isConnected()
                        && PressReaderApplication.instance.getAppConfig().translateEnabled
                        && (articleView.getVisibility() == View.VISIBLE || (!issue.isHidden() && issue.isDownloaded() && !issue.isPinned()));
            }

            if (translate) {
                actions.add(new MenuListItem(0, R.drawable.am_translate, PressReaderApplication.instance.getString(R.string.translate), null, new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem i, int flags) {
                        popupMenu.dismiss();

                        // With no article open, the smart flow view opens without an article and
                        // the issue menu is called after 2000 ms; with one open, after 10 ms.
                        boolean inArticle = articleView.getVisibility() == View.VISIBLE;
                        if (articleView.getVisibility() != View.VISIBLE) {
                            articleView.showSmartFlow((Article) null);
                        }
                        articleView.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                articleView.getArticleController().runJavaScript("TextViewAPI.ShowIssueMenu()");
                            }
                        }, inArticle ? 10L : 2000L);
                    }
                }));
            }
        }

        // Table of contents
        if (DisplayUtils.screenSize < 3 && issue.articleList != null) {
            // Screens with screenSize below 3 list sections here, under a header item of type 1
            // with no icon or action.
            actions.add(new MenuListItem(1, 0, PressReaderApplication.instance.getString(R.string.table_of_contents), null, null));

            int currentPageNumber = issue.getCurrentPage();
            for (Page.PageSpan group : issue.articleList.getSectionGroups()) {
                final int page = group.start.pageNumber;
                // A group is highlighted when the current page lies inside its range, e.g. page 13
                // in a group spanning 12 to 15.
                boolean highlight = group.start.pageNumber <= currentPageNumber && currentPageNumber <= group.end.pageNumber;
                String pageTitle;
                // One page name, or a range such as "12 - 15" when the start and end names differ.
                if (group.start.pageName.equals(group.end.pageName)) {
                    pageTitle = group.start.pageName;
                } else {
                    pageTitle = String.format("%s - %s", group.start.pageName, group.end.pageName);
                }
                // The section name is used unless it is empty or just the page number; in that
                // case the title is the page button text plus the page name.
                String groupTitle = (!TextUtils.isEmpty(group.start.sectionName)) && !group.start.sectionName.equals(String.valueOf(group.start.pageNumber)) ?
                        group.start.sectionName : (PressReaderApplication.instance.getString(R.string.btn_page) + " " + group.start.pageName);

                MenuListItem item = new MenuListItem(0, groupTitle, pageTitle, highlight, new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem sectionItem, int flags) {
                        // Jumps straight to the group's first page, without the even rounding.
                        NewspaperView.this.currentPage = page;
                        issue.setCurrentPage(page);
                        renderView.setCurrentPage(getCurrentPageItem());
                        popupMenu.dismiss();
                    }
                });
                item.layoutRes = R.layout.menu_list_item_light_noicon;
                actions.add(item);
            }
        }

        // Settings items follow the contents list, under their own header.
        addSettingsItems(popupMenu, actions);

        popupMenu.setAdapter(new MenuListItem.BackgroundMenuAdapter(this, actions));
        popupMenu.setAnchorView(anchorView);
        popupMenu.show();
    }

    /**
     * With an article open, only the smart flow toggle is offered; otherwise smart zoom, full
     * screen and highlights. The base class may add more, and the header is added only if the list
     * is non-empty.
     */
    @Override
    protected final void addSettingsItems(final ThemedPopup popup, List<MenuListItem> actions) {
        List<MenuListItem> items = new ArrayList<>();
        if (isArticleShown()) {
            MenuListItem smartTextWrap = new MenuListItem(R.drawable.am_smartflow, getString(R.string.btn_text_smart), null, false, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem i, int flags) {
                    popup.dismiss();

                    // Stores the opposite of this instance's mode. It then puts the open article,
                    // if it is on the current page, or else that page's first article, into
                    // pendingArticleId and recreates.
                    PressReaderApplication.instance.getSettings().setNewArticleView(!smartFlowEnabled);
                    Article article = articleView.getArticleController().currentArticle;
                    if (article == null || article.section == null || article.section.pageNumber != issue.getCurrentPage()) {
                        article = null;
                    }
                    if (article == null) {
                        List<Article> articles = issue.articleList.getPage(issue.getCurrentPage()).articles;
                        if (articles != null && !articles.isEmpty()) {
                            article = articles.get(0);
                        }
                    }
                    if (article != null) {
                        pendingArticleId = article.getKey();
                    }

                    recreate();
                }
            });
            smartTextWrap.subtitle = getString(smartFlowEnabled ? R.string.on : R.string.off);
            items.add(smartTextWrap);
        } else {
            MenuListItem scaling = new MenuListItem(R.drawable.am_smartzoom, getString(R.string.smart_zoom), null, false, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem i, int flags) {
                    popup.dismiss();

                    // Smart zoom only needs a redraw of the active view.
                    PressReaderApplication.instance.getSettings().setSmartZoom(!PressReaderApplication.instance.getSettings().isSmartZoom());
                    BaseRenderView view = getActiveRenderView();
                    if (view != null) {
                        view.invalidate();
                    }
                }
            });
            scaling.subtitle = getString(PressReaderApplication.instance.getSettings().isSmartZoom() ? R.string.on : R.string.off);
            items.add(scaling);

            MenuListItem fullScreen = new MenuListItem(R.drawable.am_fullscreen, getString(R.string.full_sreen_setting), null, false, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem i, int flags) {
                    popup.dismiss();

                    // Full screen changes window flags and insets chosen in onCreate, so the
                    // activity is recreated.
                    PressReaderApplication.instance.getSettings().setFullScreenEnabled(!PressReaderApplication.instance.getSettings().isFullScreenEnabled());
                    NewspaperView.this.recreate();
                }
            });
            fullScreen.subtitle = getString(PressReaderApplication.instance.getSettings().isFullScreenEnabled() ? R.string.on : R.string.off);
            items.add(fullScreen);

            MenuListItem urlHighlight = new MenuListItem(R.drawable.am_highlight, getString(R.string.show_highlights_full_screen), null, false, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem i, int flags) {
                    popup.dismiss();

                    // Only a redraw is needed.
                    PressReaderApplication.instance.getSettings().setShowHighlightFullScreen(!PressReaderApplication.instance.getSettings().showHighlightFullScreen);
                    BaseRenderView view = getActiveRenderView();
                    if (view != null) {
                        view.invalidate();
                    }
                }
            });
            urlHighlight.subtitle = getString(PressReaderApplication.instance.getSettings().showHighlightFullScreen ? R.string.on : R.string.off);
            items.add(urlHighlight);
        }

        super.addSettingsItems(popup, items);

        if (items.isEmpty()) {
            return;
        }
        actions.add(new MenuListItem(1, 0, getString(R.string.main_settings), null, null));
        actions.addAll(items);
    }

    @Override
    public final void setControlsVisible(boolean visible) {
        // Visible keeps only the layout flags, so the bars show while the content keeps its
        // full-screen layout. Hidden uses sticky immersive mode, which hides the status and
        // navigation bars until the user swipes from an edge.
        if (isImmersiveFullscreen()) {
            if (visible) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        super.setControlsVisible(visible);
        // While the full-screen highlight setting is off, the page is redrawn on every change of
        // the bars.
        if (!PressReaderApplication.instance.getSettings().showHighlightFullScreen && renderView != null) {
            renderView.postInvalidate();
        }

        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.removeCallbacks(hideControlsRunnable);
        // Showing restarts the 3000 ms auto-hide. Hiding drops search focus, suggestions and
        // keyboard unless an article is shown.
        if (visible) {
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(hideControlsRunnable, 3000L);
        } else {
            if ((articleView == null || articleView.getVisibility() != View.VISIBLE) && searchLayout != null) {
                searchLayout.clearFocus();
                searchLayout.autoComplete.dismissDropDown();
                searchLayout.hideKeyboard();
            }
        }
    }

    // Flags articles whose layout ids are listed in the issue's marker table, together with their linked articles
    private void applyArticleMarkers() {
        // All four keys of each entry go into one set. When a linked article's regionId is in the
        // set, that article is marked and every member of its linked group gets groupMarked.
        ArticleMarkers markers = ArticleMarkers.load(issue.getYear(), issue.getDate(), ServiceRegistry.getOrDefault(issue.getServiceName()));
        if (markers != null && issue.articleList != null) {
            Issue issueData = issue.articleList;
            HashSet keys = new HashSet<>();
            for (int row = 0; row < markers.getRowCount() + 1; row++) {
                for (int column = 0; column < markers.getColumnCount(row) + 1; column++) {
                    ArticleMarkers.Entry entry = markers.getEntry(row, column);
                    if (entry != null) {
                        keys.add(entry.key4);
                        keys.add(entry.key3);
                        keys.add(entry.key2);
                        keys.add(entry.key1);
                    }
                }
            }
            for (Article article : issueData.getUniqueArticles()) {
                List<Article> linked = article.getLinkedArticles(true);
                for (Article linkedArticle : linked) {
                    if (keys.contains(linkedArticle.regionId)) {
                        linkedArticle.marked = true;
                        for (Article groupArticle : linked) {
                            groupArticle.groupMarked = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs the loaded layout, as it is called from startIssueSync. Smart flow attaches the full
     * article list with the PDF controller as session. Otherwise, with smart search on, the view
     * is attached in search mode with no article list.
     */
    private void initArticleView() {
        if (articleView != null) {
            if (smartFlowEnabled && issue.articleList.hasArticles() && !issue.isHidden() && !issue.isPreview()) {
                articleView.attachArticle(contentContainer, issue, issue.articleList, ArticleHtmlController.ViewMode.SmartFlow);
                articleView.getArticleController().session = pdfController;
                articleView.listener = new ArticlePageListener(this);
                return;
            }
            if (PressReaderApplication.instance.getAppConfig().isSmartSearchEnabled()) {
                articleView.attachArticle(contentContainer, issue, null, ArticleHtmlController.ViewMode.Search);
                articleView.listener = new SearchArticleListener(this);
            }
        }
    }

    /**
     * The old map is flushed before being replaced. The new map then gets its first frame and a
     * new start time.
     */
    private void restartReadingMap() {
        flushReadingMap();
        readingMap = new PageReadingMap(issue.getIssueId());
        saveReadingMap();
        readingMapStartTime = System.currentTimeMillis();
    }

    /**
     * Uses the same conditions openArticle uses for in-place articles, plus a layout with pages
     * that hold articles.
     */
    private boolean isSmartFlowAvailable() {
        return issue != null && issue.articleList != null && issue.articleList.hasPagesWithArticles() && smartFlowEnabled
                && articleView != null && !issue.isPreview() && !issue.isHidden();
    }

    private void updateTitle() {
        setTitle(title);
        // Search results in the article view replace the issue title.
        if (isArticleShown() && ArticleHtmlController.ViewMode.Search.equals(articleView.getArticleController().viewMode)) {
            setTitle(R.string.search_results);
        }
    }

    /**
     * findArticles can return several articles for one id, and each gets the count in pageSpan.
     * The article view is told only when the change did not come from it, so its own update is not
     * sent back.
     */
    private void updateCommentsCount(String articleId, int commentCount, boolean fromArticleView) {
        if (issue.articleList != null) {
            for (Article article : issue.articleList.findArticles(articleId)) {
                article.pageSpan = commentCount;
                if (articleView != null && articleView.getArticleController() != null && !fromArticleView) {
                    articleView.getArticleController().updateDynamicArtInfo(String.format(
                            "{ commentsCounts:[ { artId:'%s', count:%d } ] }",
                            article.getKey(), commentCount)
                    );
                }
            }
            // Cached page drawing is cleared so the new counts appear.
            BaseRenderView view = getActiveRenderView();
            if (view != null) {
                view.getDisplayBox().clearCache();
                view.postInvalidate();
            }
        }
    }

    /**
     * summaryText holds the bookmark id, and null means removed. E.g. id "b1" sends "{
     * bookmark:{artid:'K', bookmarkId:'b1', action:'added'}}"; null sends bookmarkId:null with
     * action 'removed'.
     */
    private void updateBookmark(String articleId, String bookmarkId, boolean notifyArticleView) {
        if (issue.articleList != null) {
            for (Article article : issue.articleList.findArticles(articleId)) {
                article.summaryText = bookmarkId;
                if (notifyArticleView && articleView != null && articleView.getArticleController() != null) {
                    articleView.getArticleController().updateDynamicArtInfo(String.format(
                            "{ bookmark:{artid:'%s', bookmarkId:%s, action:'%s'}}",
                            article.getKey(),
                            bookmarkId == null ? "null" : String.format("'%s'", bookmarkId),
                            bookmarkId == null ? "removed" : "added")
                    );
                }
            }
        }
    }

    // Entry points of the helper classes

    static boolean isSmartFlowEnabled(NewspaperView view) {
        // Forwards to isSmartFlowAvailable.
        return view.isSmartFlowAvailable();
    }

    /**
     * Forwards to updateCommentsCount.
     */
    static void updateCommentsCount(NewspaperView view, String articleId, int commentCount, boolean fromArticleView) {
        view.updateCommentsCount(articleId, commentCount, fromArticleView);
    }

    /**
     * Forwards to updateBookmark.
     */
    static void bookmarkArticle(NewspaperView view, String articleId, String bookmarkId, boolean notifyArticleView) {
        view.updateBookmark(articleId, bookmarkId, notifyArticleView);
    }

    /**
     * What the article view shows changed: the menu and the title follow it.
     */
    static void notifyArticleChanged(NewspaperView view) {
        view.supportInvalidateOptionsMenu();
        view.updateTitle();
    }

    /**
     * The page slider changed the page while the page view's listener was detached: the page change
     * is counted, tracked and starts a new reading map here.
     */
    static void syncPageState(NewspaperView view) {
        // Unlike onPageChanged, it does not update the title, the slider position or the comment
        // counts.
        view.pageChangeCount++;
        view.restartReadingMap();
        PressReaderApplication.instance.getPaymentManager().trackPageNumber(view.currentPage);
        if (view.articleView != null && view.articleView.getVisibility() != View.VISIBLE) {
            view.articleView.scheduleDelayedTask(true);
        }
    }

    /**
     * The issue's layout is loaded: the article view and the article markers are set up for it.
     */
    static void startIssueSync(NewspaperView view) {
        // The article view is attached before the markers are applied.
        view.initArticleView();
        view.applyArticleMarkers();
    }

    /**
     * The issue could not be read from storage: an error that closes the reader when dismissed.
     */
    static void showStorageError(final NewspaperView view) {
        // One dialog per activity, created once and shown again later. Only cancelling it with
        // back or an outside tap finishes the reader; the storage listener's dismiss() does not.
        if (view.storageErrorDialog == null) {
            view.storageErrorDialog = new android.support.v7.app.AlertDialog.Builder(view)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_storage_not_available)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (!view.isFinishing()) {
                                dialog.dismiss();
                                view.finish();
                            }
                        }
                    }).show();
        } else {
            view.storageErrorDialog.show();
        }
    }

    /**
     * Fetches the online view's preload data ahead of the article views; runs off the UI thread.
     */
    static void prefetchIssue(NewspaperView view) {
        MyLibraryItem item = view.issue;
        if (item != null) {
            com.evsanor.pressreader.android.core.WebServiceApi.getPreloadData(false, ServiceRegistry.getOrDefault(item.getServiceName()));
        }
    }

    /**
     * The article's text dialog closed: key input goes back to the page.
     */
    final void closeArticle() {
        lastInteractionTime = System.currentTimeMillis();
        if (renderView != null) {
            renderView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Shows the slider without the bars and gives it focus.
     */
    private void showSlider() {
        if (pageSlider != null) {
            pageSlider.requestFocus();
            pageSlider.setSliderShown(true, false);
        }
    }

    /**
     * Shows the slider and the bars together; used when the canvas is tapped while the action bar
     * is hidden.
     */
    private void showControlsAndSlider() {
        if (pageSlider != null) {
            pageSlider.setSliderShown(true, true);
        }
        setControlsVisible(true);
    }

    @Override
    protected final boolean supportsReadingMode() {
        return true;
    }

    /**
     * WebView that hosts a hub page. The page calls back through the "jwindow" interface with
     * per-article comment counts and a ready signal, and subscribeHubTopic asks it to subscribe to
     * a topic.
     */
    public static class SignalRProxy extends WebView {
        MessageListener messageListener;
        private boolean ready;
        final JsBridge jsBridge = new JsBridge();
        final boolean enabled;

        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        public SignalRProxy(Context context) {
            super(context);
            // The proxy is switched off, so the JavaScript bridge is never set up
            enabled = false;
            if (!enabled) {
                return;
            }

            getSettings().setJavaScriptEnabled(true);
            setWebViewClient(new WebViewClient());
            setWebChromeClient(new WebChromeClient());
            addJavascriptInterface(jsBridge, "jwindow");
        }

        /**
         * Returns at once while enabled is false. Before the page reports ready, it retries every
         * 100 ms. It then runs hub.subscribe on the main thread, through a javascript: URL below
         * API 19 and evaluateJavascript from API 19.
         */
        public final void subscribeHubTopic(final String topic, final String topicId) {
            if (!enabled) {
                return;
            }

            if (!ready) {
                MainHandlerHolder.initMainHandler();
                MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        subscribeHubTopic(topic, topicId);
                    }
                }, 100L);
                return;
            }

            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public final void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        loadUrl(String.format("javascript:hub.subscribe('%s','%s');", topic, topicId));
                    } else {
                        evaluateJavascript(String.format("hub.subscribe('%s','%s');", topic, topicId), null);
                    }
                }
            });
        }

        public interface MessageListener {
            void onMessage(String articleKey, String message);
        }

        /**
         * The page's script calls these methods on a WebView background thread rather than the UI
         * thread, so the message listener also runs off the UI thread.
         */
        private final class JsBridge {
            @JavascriptInterface
            public final void call(String articleKey, String commentCount) {
                if (messageListener != null) {
                    messageListener.onMessage(articleKey, commentCount);
                }
            }

            @JavascriptInterface
            public final void ready() {
                ready = true;
            }
        }
    }

    /**
     * Receives callbacks from whichever render view is bound; each setupRenderView call installs a
     * new instance.
     */
    protected final class RenderViewListener implements BaseRenderView.RenderListener {

        @Override
        public final void onArticleContextMenu(final Article article, PointF location, final int mode) {
            if (isFinishing() || articleClickHandler == null) {
                return;
            }

            // The click handler gets a listener for this article. The article is highlighted, and
            // the context menu opens at the touch point, with the article controller's base URL
            // when one exists.
            articleClickHandler.listener = new IssueTextViewListener(NewspaperView.this, article, mode);
            renderView.setHighlightCurrentArticle(true, article);
            lastInteractionTime = System.currentTimeMillis();
            String path = articleView != null && articleView.getArticleController() != null
                    && articleView.getArticleController().fileResolver != null ? articleView.getArticleController().fileResolver.getBaseUrl() : null;
            articleClickHandler.showContextMenu(article, (int) location.x, (int) location.y, path, mode);
        }

        @Override
        public final void onArticleSelected(final Article article) {
            if (isFinishing() || articleClickHandler == null) {
                return;
            }

            lastInteractionTime = System.currentTimeMillis();
            // Resets the click handler's page state and installs a listener for this article.
            articleClickHandler.initPage();
            articleClickHandler.listener = new ArticleTextViewListener(NewspaperView.this, article);
        }

        @Override
        public final void onSliderHidden(boolean fromTouch, boolean animate) {
            // If the view hid the slider with animation rather than by touch, and the slider is
            // still VISIBLE, it is shown again.
            if (!fromTouch && animate && pageSlider.getVisibility() == View.VISIBLE) {
                showSlider();
            }
        }

        @Override
        public final void onCanvasTapped() {
            // A tap with the bars up hides them; a tap with the bars down shows both the bars and
            // the slider.
            if (getDelegate().getSupportActionBar().isShowing()) {
                showControls();
                return;
            }
            showControlsAndSlider();
        }

        @Override
        public final void onItemClicked(Object object) {
            handleClickTarget(object);
        }

        @Override
        public final void onPageChanged(Page page) {
            // Ignores a null page. Otherwise the change is counted and stored on the page's
            // library item, a new reading map starts, and the title, tracking and slider position
            // follow. The hidden article view gets its delayed task and comment counts are
            // refreshed.
            if (page == null) {
                return;
            }

            pageChangeCount++;
            currentPage = page.pageNumber;
            page.issue.library.setCurrentPage(page.pageNumber);
            restartReadingMap();

            updatePageTitle();
            Tracker tracker = PressReaderApplication.instance.getPaymentManager();
            issue.getYear();
            issue.getDate();
            tracker.trackPageNumber(currentPage);

            if (pageSlider != null) {
                PageSliderView slider = pageSlider;
                // The slider is pointed at its pages scroller and its current page is cleared
                // before it scrolls to the current page without animation.
                slider.touchedView = slider.pagesScroller.scrollView;
                slider.currentPage = null;
                slider.scrollToCurrentPage(false);
            }

            if (articleView != null && articleView.getVisibility() != View.VISIBLE) {
                articleView.scheduleDelayedTask(true);
            }

            refreshCommentsCount();
        }
    }

    // Article handlers
    class ArticleListener extends ArticleHtmlWebViewRoot.ArticleCallbacks {

        @Override
        public final void onReady() {
            // Once the article page is ready, the view is hidden again at once and the page view
            // takes focus.
            articleView.hideArticle(false, false);
            renderView.requestFocus(View.FOCUS_DOWN);
        }

        @Override
        public final void onHide() {
            // Hiding the article view rebuilds the menu, restores the issue title and re-applies
            // the search highlight to the page.
            supportInvalidateOptionsMenu();
            updateTitle();
            refreshSearchHighlight();
        }

        @Override
        public final void onClose() {
            // Closing can be reported off the UI thread, so the title update is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    updatePageTitle();
                }
            });
        }

        @Override
        public final void onProgress(final String articleId, final int commentCount) {
            // Counts reported by the article page are applied with fromArticleView true, so they
            // are not sent back to it.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    updateCommentsCount(articleId, commentCount, true);
                }
            });
        }

        @Override
        public final void onNamedValue(String articleId, String bookmarkId) {
            // Bookmarks from the article page are stored without notifying it back.
            updateBookmark(articleId, bookmarkId, false);
        }
    }
}
