/*
 * Draws the shown pages as one content strip in page units, laid side by side. The strip is mapped
 * to the screen by scale = fit scale × zoom plus the offsets offsetX and offsetY. setCurrentPage
 * picks the anchor page and rebuilds the layers. Each layer loads its image on an I/O thread on
 * first draw and invalidates when done. When zoomed, sharper zoom tiles or rendered PDF slices are
 * laid on top. Touch and keys only change zoom, offsets or marker selection and then invalidate,
 * and clampOffsets keeps the content centred or against the view edges.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.graphics.TileCache;
import com.evsanor.pressreader.android.core.graphics.TileLoadTask;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Bounds;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.PageLabel;
import com.evsanor.pressreader.android.core.layout.WordEntry;
import com.evsanor.pressreader.android.core.layout.WordIndex;
import com.evsanor.pressreader.android.core.util.KeyCodeMapper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ep.odyssey.ImageLoader;
import ep.odyssey.PdfDocument;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows an issue's pages, one page at a time or as a two-page spread, and lets the reader zoom,
 * pan and turn pages. Each shown page is a layer that draws its image (from the pages zip, the
 * zoom tiles or the PDF), its labels, search hits, hotspot markers and comment bubbles. Taps,
 * long presses, keys and page changes go to the listener.
 */
public abstract class BaseRenderView extends View {

    public interface RenderListener {
        /**
         * All calls here pass 0 as mode.
         */
        void onArticleContextMenu(Article article, PointF location, int mode);

        void onArticleSelected(Article article);

        /**
         * Scrolling calls it with (true, false); a D-pad down with no marker below calls it with
         * (false, true).
         */
        void onSliderHidden(boolean fromTouch, boolean animate);

        void onCanvasTapped();

        void onItemClicked(Object item);

        void onPageChanged(Page page);
    }

    public interface ReadingMapListener {
        void onReadingMapChanged();
    }

    /**
     * The shown page, the zoom and the point of the content at the view's centre (as fractions of
     * its size); kept when the reader switches between the single-page and the spread view.
     */
    public static class BaseRenderViewState {
        public Page page;
        public float zoom = 1.0f;
        public float centerX = 0.5f;
        /**
         * 0.5 and 0.5 mean the content centre sits at the view centre.
         */
        public float centerY = 0.5f;

        public BaseRenderViewState() {
        }
    }

    /**
     * What the reader sees now: each shown page with its visible part in page units, and the zoom.
     */
    public static final class ReadingMapData {
        /**
         * Parallel to visibleRects: entry i of each list describes the same page. Pages outside
         * the view are left out of both.
         */
        public final List<Integer> pages = new ArrayList<Integer>();
        public final List<RectF> visibleRects = new ArrayList<RectF>();
        public float zoom;
    }

    /**
     * The layers of the shown pages.
     */
    public final class DisplayBox {
        /**
         * Iteration works on a snapshot, so a draw or touch loop is not disturbed when
         * releaseLayers clears the list meanwhile.
         */
        final List<RenderLayer> layers = new CopyOnWriteArrayList<RenderLayer>();

        public List<RenderLayer> getLayers() {
            return layers;
        }

        /**
         * Comment counts changed: the bubbles are built again on the next draw.
         */
        public void clearCache() {
            for (RenderLayer layer : layers) {
                // onDraw rebuilds null bubbles on the next draw that shows highlights.
                layer.bubbles = null;
            }
        }

        /**
         * The pages' metadata changed: markers and bubbles are built again on the next draw.
         */
        public void refresh() {
            for (RenderLayer layer : layers) {
                layer.overlays = null;
                layer.bubbles = null;
            }
        }
    }

    /**
     * Zoom is relative to the fit scale: 1 shows the whole content, and 4 makes it four times
     * larger than that.
     */
    private static final float MAX_ZOOM = 4.0f;
    /**
     * Used for pages whose bounds are missing or not positive.
     */
    private static final int DEFAULT_PAGE_WIDTH = 1000;
    private static final int DEFAULT_PAGE_HEIGHT = 1400;

    /**
     * While either flag is set, drawElement skips zoom tiles and PDF slices, so no tiles are asked
     * for at every step of a zoom animation.
     */
    boolean animatingIn;
    boolean animatingOut;
    /**
     * Set when a page image or tile load starts and cleared when it ends; stopRendering clears
     * both.
     */
    boolean pendingPageLoad;
    boolean pendingTileLoad;
    KeyEvent lastKeyEvent;
    final NewspaperView newspaperView;
    /**
     * A non-null document here selects PDF rendering over the pages zip.
     */
    ImageLoader pdfHolder;

    private final DisplayBox displayBox = new DisplayBox();
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Bitmap filtering smooths the images when they are scaled to the page rectangle.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Fills pages that have no image yet, and is the background the PDF pages are rendered on.
     */
    private final Paint pagePaint = new Paint();
    /**
     * ARGB with alpha 0x33 (about 20%), so the highlighted article stays readable under the tint.
     */
    private final Paint articlePaint = new Paint();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private RenderListener listener;
    private ReadingMapListener readingMapListener;
    private PageRenderer pageRenderer;
    private boolean pdf;
    private boolean rightToLeft;
    private Page currentPage;
    private Article highlightedArticle;
    private String searchText;
    private int paddingTop;
    private int paddingBottom;
    /**
     * offsetX and offsetY are the view pixel position of the content's top left corner; both are
     * usually zero or negative when zoomed in.
     */
    private float zoom = 1.0f;
    private float offsetX;
    private float offsetY;
    /**
     * Sum of the shown pages' widths and the tallest page's height, in page units, set by
     * buildLayers.
     */
    private float contentWidth = DEFAULT_PAGE_WIDTH;
    private float contentHeight = DEFAULT_PAGE_HEIGHT;
    /**
     * Set by pan and zoom gestures and reported to readingMapListener once, at the end of the
     * touch.
     */
    private boolean viewChanged;

    public BaseRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context base = context;
        // Views created in a themed context get a ContextWrapper, so the chain is unwrapped until
        // a NewspaperView turns up or the wrappers run out.
        while (!(base instanceof NewspaperView) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        newspaperView = base instanceof NewspaperView ? (NewspaperView) base : null;
        // Focus is needed for onKeyDown to receive D-pad and Enter keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        pagePaint.setColor(Color.WHITE);
        articlePaint.setColor(0x3300A0FF);
        gestures = new GestureDetector(context, new GestureListener());
        scaler = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * True when each page fills the view alone; false when pages are shown as spreads (page 1
     * alone, then 2-3, 4-5, ...). The reader calls the one-page-per-screen mode its double-page
     * mode.
     */
    public abstract boolean isDoublePage();

    public void initialize() {
        // Only PDF issues get a renderer, so setPdf(true) must come first. Without it
        // drawPdfSlices draws nothing extra.
        if (pdf && pageRenderer == null) {
            pageRenderer = new PageRenderer(this);
        }
    }

    public void setPdf(boolean pdf) {
        this.pdf = pdf;
    }

    public void setController(ImageLoader controller) {
        pdfHolder = controller;
    }

    /**
     * Takes the issue's stored background value (the colour plus 0x1000000, 0 for none); it fills
     * a page until its image is drawn.
     */
    @Override
    public void setBackgroundColor(int issueType) {
        // Values of zero or below fall back to white.
        pagePaint.setColor(issueType > 0 ? issueType - 0x1000000 : Color.WHITE);
    }

    public void setRightToLeftOrientation(boolean rightToLeft) {
        // The layers are dropped only when the direction really changes. The next draw rebuilds
        // them with the pages in the new left-to-right order.
        if (this.rightToLeft != rightToLeft) {
            this.rightToLeft = rightToLeft;
            releaseLayers();
            invalidate();
        }
    }

    /**
     * Keeps the fitted page clear of the action bar above and the section strip below.
     */
    public void setPaddingTop(int top, int bottom) {
        // Both paddings shrink the height used for the fit scale and for vertical centring.
        paddingTop = top;
        paddingBottom = bottom;
        invalidate();
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public RenderListener getListener() {
        return listener;
    }

    public void setReadingMapListener(ReadingMapListener readingMapListener) {
        this.readingMapListener = readingMapListener;
    }

    public void setSearchText(String text) {
        searchText = text;
    }

    public void setHighlightCurrentArticle(boolean highlight, Article article) {
        // Passing false clears the highlight whatever article is given.
        highlightedArticle = highlight ? article : null;
        invalidate();
    }

    public DisplayBox getDisplayBox() {
        return displayBox;
    }

    // Pages

    /**
     * Shows the page (in the spread view, the spread it is on) at fitted size, and tells the
     * listener when the shown page changed.
     */
    public void setCurrentPage(Page page) {
        if (page == null) {
            return;
        }
        // In the spread view page 5 becomes page 4, so asking for either page of a spread shows
        // the same spread.
        Page anchor = anchorOf(page);
        boolean changed = anchor != currentPage;
        currentPage = anchor;
        // Layers are also rebuilt after stopRendering has emptied them, even if the page is
        // unchanged. Zoom goes back to 1 only on a rebuild, so showing the same spread again keeps
        // the zoom.
        if (changed || displayBox.layers.isEmpty()) {
            releaseLayers();
            zoom = 1.0f;
            buildLayers();
        }
        invalidate();
        // The listener hears only about a real change, and always gets the anchor. In the spread
        // view it gets page 4 when page 5 was asked for.
        if (changed && listener != null) {
            listener.onPageChanged(anchor);
        }
    }

    /**
     * Goes to the article's page, marks its title and brings it into view.
     */
    public void showArticle(Article article) {
        if (article == null || article.section == null) {
            return;
        }
        // Runs first, so the article's page has a layer before the loop below looks for its
        // marker.
        scrollToArticle(article);
        for (RenderLayer layer : displayBox.layers) {
            // Every layer's selection is cleared, which leaves at most one selected marker across
            // the spread.
            layer.selectedElement = null;
            if (layer.page == article.section) {
                // Makes sure overlays exist before they are searched; the marker is found by
                // identity of its payload.
                layer.buildOverlays();
                for (HotspotMarker marker : layer.overlays) {
                    if (marker.payload == article) {
                        layer.selectedElement = marker;
                        break;
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * Goes to the article's page and, when zoomed in, pans to the article's top left corner.
     */
    public void scrollToArticle(Article article) {
        if (article == null || article.section == null) {
            return;
        }
        Layer layer = layerOf(article.section);
        if (layer == null) {
            // Going to another page rebuilds the layers with zoom 1. The zoom check below then
            // returns, so panning happens only when the article's page was already shown zoomed.
            setCurrentPage(article.section);
            layer = layerOf(article.section);
        }
        Rect rect = Article.boundingRect(article.rects);
        if (layer == null || rect == null || zoom <= 1.0f) {
            invalidate();
            return;
        }
        float scale = getScale();
        // A 16 dp margin, for example 48 px at density 3.
        float margin = 16.0f * getResources().getDisplayMetrics().density;
        // Puts the article's left edge margin pixels from the view's left. With layer.left 1000,
        // rect.left 200 and scale 0.5, offsetX = 48 − 600 = −552 before clamping.
        offsetX = margin - (layer.left + rect.left) * scale;
        offsetY = paddingTop + margin - rect.top * scale;
        clampOffsets();
        invalidate();
    }

    public boolean hasState() {
        return currentPage != null;
    }

    public BaseRenderViewState getRenderViewState() {
        BaseRenderViewState state = new BaseRenderViewState();
        state.page = currentPage;
        state.zoom = zoom;
        float scale = getScale();
        // The view centre as a fraction of the scaled content. With view width 1080, offsetX −540,
        // contentWidth 2000 and scale 1.08, it is (540 + 540) / 2160 = 0.5.
        state.centerX = (getWidth() / 2.0f - offsetX) / (contentWidth * scale);
        state.centerY = (getHeight() / 2.0f - offsetY) / (contentHeight * scale);
        return state;
    }

    public void restoreRenderViewState(final BaseRenderViewState state) {
        if (state == null) {
            return;
        }
        // Before layout the width is 0 and the fit scale would be meaningless, so the call waits a
        // frame. If the view is still unlaid then, the state is dropped.
        if (getWidth() == 0) {
            // Not laid out yet: the state is applied once the view has its size.
            post(new Runnable() {
                @Override
                public void run() {
                    if (getWidth() > 0) {
                        restoreRenderViewState(state);
                    }
                }
            });
            return;
        }
        // state.page is not applied here. Only zoom and centre are, measured against the content
        // that is shown now.
        zoom = Math.max(1.0f, Math.min(MAX_ZOOM, state.zoom));
        float scale = getScale();
        // Inverse of the fractions in getRenderViewState, so saving and then restoring at the same
        // size gives back the same offsets.
        offsetX = getWidth() / 2.0f - state.centerX * contentWidth * scale;
        offsetY = getHeight() / 2.0f - state.centerY * contentHeight * scale;
        clampOffsets();
        invalidate();
    }

    /**
     * Stops loading and lets go of the page images; the shown pages load again when the view is
     * drawn next.
     */
    public void stopRendering() {
        // clear unsubscribes the pending page loads but leaves the composite usable for later
        // loads.
        subscriptions.clear();
        if (pageRenderer != null) {
            // With no active tile, isTileVisible is false for any PDF slice render still running.
            pageRenderer.activeTile = null;
        }
        releaseLayers();
        pendingPageLoad = false;
        pendingTileLoad = false;
    }

    public ReadingMapData getRenderViewReadingMapData() {
        ReadingMapData data = new ReadingMapData();
        data.zoom = zoom;
        float scale = getScale();
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        for (RenderLayer renderLayer : displayBox.layers) {
            Layer layer = (Layer) renderLayer;
            if (layer.page == null) {
                continue;
            }
            // The layer's left edge in view pixels.
            float x = offsetX + layer.left * scale;
            RectF shown = new RectF(x, offsetY, x + pageWidth(layer.page) * scale, offsetY + pageHeight(layer.page) * scale);
            if (shown.intersect(view)) {
                data.pages.add(layer.page.pageNumber);
                // Converts the visible part back to page units. With scale 2, offsetX −500 and a
                // 1000-unit page, the view's 0–1080 px map to page x 250–790.
                data.visibleRects.add(new RectF((shown.left - x) / scale, (shown.top - offsetY) / scale,
                        (shown.right - x) / scale, (shown.bottom - offsetY) / scale));
            }
        }
        return data;
    }

    private Page anchorOf(Page page) {
        int number = page.pageNumber;
        // Only in the spread view, and only for odd pages after 1 whose even partner exists: 5
        // becomes 4, while 1 and 4 stay themselves.
        if (!isDoublePage() && number > 1 && number % 2 == 1 && page.issue.getPage(number - 1) != null) {
            return page.issue.getPage(number - 1);
        }
        return page;
    }

    private void buildLayers() {
        List<Page> pages = new ArrayList<Page>(2);
        pages.add(currentPage);
        Page next = currentPage.issue.getPage(currentPage.pageNumber + 1);
        // Page 1 always stands alone; any later anchor gets its next page beside it when that page
        // exists.
        if (!isDoublePage() && currentPage.pageNumber > 1 && next != null) {
            // Right-to-left issues show the higher page on the left.
            pages.add(rightToLeft ? 0 : 1, next);
        }
        float left = 0;
        float height = 0;
        for (Page page : pages) {
            Layer layer = new Layer(page);
            layer.left = left;
            // Layers are placed left to right in list order. Two 1000-unit pages get left 0 and
            // 1000, and contentWidth becomes 2000.
            left += pageWidth(page);
            height = Math.max(height, pageHeight(page));
            displayBox.layers.add(layer);
        }
        contentWidth = left;
        contentHeight = height;
        // Zeroed here; the clampOffsets call in the next onDraw centres the content.
        offsetX = offsetY = 0;
    }

    private void releaseLayers() {
        // The layers leave the list before they are released, so later iterations never reach a
        // released layer.
        List<RenderLayer> old = new ArrayList<RenderLayer>(displayBox.layers);
        displayBox.layers.clear();
        for (RenderLayer layer : old) {
            layer.release();
        }
    }

    private Layer layerOf(Page page) {
        for (RenderLayer layer : displayBox.layers) {
            if (layer.page == page) {
                return (Layer) layer;
            }
        }
        return null;
    }

    private boolean turnPage(boolean towardsRight) {
        if (currentPage == null) {
            return false;
        }
        // A right-to-left issue reverses the direction: towards the right means back a page there.
        boolean forward = towardsRight != rightToLeft;
        int number = currentPage.pageNumber;
        int target;
        if (isDoublePage()) {
            // In the spread view steps go 1→2, 2→4, 4→6 forward and 6→4, 4→2, 2→1 back, which
            // keeps the target on a spread's anchor.
            target = forward ? number + 1 : number - 1;
        } else if (forward) {
            target = number == 1 ? 2 : number + 2;
        } else {
            target = number <= 2 ? 1 : number - 2;
        }
        Page page = currentPage.issue.getPage(target);
        // False at either end of the issue or when a page is missing, so flings and keys can fall
        // back to their default handling.
        if (page == null || target == number) {
            return false;
        }
        setCurrentPage(page);
        return true;
    }

    // Geometry: the content is the shown pages side by side, in page units.

    private static float pageWidth(Page page) {
        return page.bounds != null && page.bounds.width > 0 ? page.bounds.width : DEFAULT_PAGE_WIDTH;
    }

    private static float pageHeight(Page page) {
        return page.bounds != null && page.bounds.height > 0 ? page.bounds.height : DEFAULT_PAGE_HEIGHT;
    }

    private float getFitScale() {
        // Floored at 1 so an unlaid or tiny view never gives a zero or negative scale.
        float width = Math.max(1, getWidth());
        float height = Math.max(1, getHeight() - paddingTop - paddingBottom);
        // The smaller ratio makes the whole content fit. A 1080 × 1670 px usable area and 2000 ×
        // 1400 units of content give min(0.54, 1.19) = 0.54.
        return Math.min(width / contentWidth, height / contentHeight);
    }

    private float getScale() {
        return getFitScale() * zoom;
    }

    private void clampOffsets() {
        float scale = getScale();
        float width = contentWidth * scale;
        float height = contentHeight * scale;
        float available = getHeight() - paddingTop - paddingBottom;
        // Content narrower than the view is centred. Wider content is held between getWidth() −
        // width and 0, so no empty gap shows at either side.
        if (width <= getWidth()) {
            offsetX = (getWidth() - width) / 2.0f;
        } else {
            offsetX = Math.max(getWidth() - width, Math.min(0, offsetX));
        }
        if (height <= available) {
            // Short content is centred in the band between the paddings. Tall content is held
            // against the full view height, so it may scroll under the bars.
            offsetY = paddingTop + (available - height) / 2.0f;
        } else {
            offsetY = Math.max(getHeight() - height, Math.min(0, offsetY));
        }
    }

    private void zoomTo(float newZoom, float focusX, float focusY) {
        float scale = getScale();
        // The content point under the focus, taken before the zoom changes.
        float contentX = (focusX - offsetX) / scale;
        float contentY = (focusY - offsetY) / scale;
        zoom = Math.max(1.0f, Math.min(MAX_ZOOM, newZoom));
        scale = getScale();
        // Puts that content point back under the focus. With focus 540, offsetX 0 and scale 0.54
        // to 1.08, the point at 1000 units gives offsetX = 540 − 1080 = −540.
        offsetX = focusX - contentX * scale;
        offsetY = focusY - contentY * scale;
        clampOffsets();
        invalidate();
    }

    /**
     * Article markers and links show while the bars are shown, or always with the show-highlights
     * setting.
     */
    private boolean showsHighlights() {
        if (PressReaderApplication.instance.getSettings().showHighlightFullScreen) {
            return true;
        }
        ActionBar actionBar = newspaperView != null ? newspaperView.getSupportActionBar() : null;
        return actionBar != null && actionBar.isShowing();
    }

    // Drawing

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clamps again against the new size, for example after a rotation.
        clampOffsets();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRendering();
        // The renderer is dropped on detach, so initialize must run again after a reattach for PDF
        // slices to draw.
        if (pageRenderer != null) {
            pageRenderer.release();
            pageRenderer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentPage == null) {
            return;
        }
        // An empty list after stopRendering or a page direction change is rebuilt here, and the
        // layers then load again.
        if (displayBox.layers.isEmpty()) {
            buildLayers();
        }
        // Clamped on every draw, because size, padding or zoom may have changed since the offsets
        // were last set.
        clampOffsets();
        float scale = getScale();
        boolean highlights = showsHighlights();
        for (RenderLayer renderLayer : displayBox.layers) {
            Layer layer = (Layer) renderLayer;
            if (layer.page == null) {
                continue;
            }
            // requested stays true even if the load fails, so each layer asks for its image only
            // once.
            if (!layer.requested) {
                loadLayer(layer);
            }
            layer.drawElement(canvas, offsetX + layer.left * scale, offsetY, scale, highlights);
        }
    }

    private void loadLayer(final Layer layer) {
        layer.requested = true;
        pendingPageLoad = true;
        // A full-page request at the fit scale with no rect, so it has no slices. Zooming in later
        // does not reload it, and the zoom tiles or PDF slices cover the extra detail.
        final PageTile tile = new PageTile(layer.page.pageNumber, getFitScale(), null);
        subscriptions.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Runs on the I/O scheduler; the result handlers below run on the main thread.
                layer.loadPage(tile);
                return true;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean loaded) {
                pendingPageLoad = false;
                invalidate();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                pendingPageLoad = false;
                // The layer keeps requested set, so it is not retried until the layers are
                // rebuilt.
                error.printStackTrace();
            }
        }));
    }

    /**
     * One shown page.
     */
    final class Layer extends RenderLayer {
        float left;
        boolean requested;
        /**
         * Both are created lazily on first need, and release closes them.
         */
        private TileCache tileCache;
        private TileLoader tileGrid;

        Layer(Page page) {
            // renderTask supplies the word index that drawSearchHits reads.
            this.renderTask = new PageIndexer(BaseRenderView.this);
            setDocument(page);
        }

        @Override
        public NewspaperView getView() {
            return newspaperView;
        }

        /**
         * Spreads keep two pages in memory, so their images are kept in RGB_565 with the overlay
         * merged in.
         */
        @Override
        protected boolean usesRgb565() {
            return !isDoublePage();
        }

        /**
         * Loads the page image at the tile's scale: rendered from the PDF, or read from the pages
         * zip. Runs off the UI thread.
         */
        @Override
        public void loadPage(PageTile tile) {
            // Captured before the slow load so the result can be checked against the page the
            // layer shows once it finishes.
            Page requestedPage = page;
            if (requestedPage == null) {
                return;
            }
            Bitmap[] bitmaps;
            PdfDocument document = pdfHolder != null ? pdfHolder.document : null;
            if (document != null) {
                // A PDF gives a single image, so the overlay slot stays empty.
                bitmaps = new Bitmap[]{renderPdfPage(document, tile), null};
            } else {
                bitmaps = loadBitmaps(tile.pageIndex);
            }
            // Holds the same lock as release(). A load that no longer matches the layer's page
            // recycles its bitmaps instead of keeping them.
            synchronized (this) {
                if (page != requestedPage) {
                    for (Bitmap bitmap : bitmaps) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    return;
                }
                mainBitmap = bitmaps[0];
                secondaryBitmap = bitmaps[1];
            }
        }

        private Bitmap renderPdfPage(PdfDocument document, PageTile tile) {
            // Pixel size is the PDF page size times the scale, truncated. Zero or negative sizes
            // give null, and the page then stays a plain fill.
            int width = (int) (document.getPageWidth(tile.pageIndex) * tile.scale);
            int height = (int) (document.getPageHeight(tile.pageIndex) * tile.scale);
            if (width <= 0 || height <= 0) {
                return null;
            }
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (document.renderPageToBitmapWithBackground(bitmap, tile.pageIndex, tile.scale, tile.scale, pagePaint.getColor())) {
                    return bitmap;
                }
                // A failed render frees the bitmap at once and the page is drawn as a plain fill.
                bitmap.recycle();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public synchronized void release() {
            if (tileCache != null) {
                // The listener is detached, so a tile load that finishes later cannot invalidate
                // through a released layer.
                tileCache.cancelled = true;
                tileCache.listener = null;
                tileCache.recycleAll();
                try {
                    if (tileCache.zipFile != null) {
                        tileCache.zipFile.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tileCache = null;
            }
            if (tileGrid != null) {
                tileGrid.release();
                tileGrid = null;
            }
            super.release();
        }

        /**
         * Draws the page with its top left corner at (x, y) in the view.
         */
        @Override
        void drawElement(Canvas canvas, float x, float y, float scale, boolean highlights) {
            RectF target = new RectF(x, y, x + pageWidth(page) * scale, y + pageHeight(page) * scale);
            // Pages wholly off the canvas draw nothing, which also keeps them from asking for
            // tiles or slices.
            if (!RectF.intersects(target, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()))) {
                return;
            }
            Bitmap main = mainBitmap;
            Bitmap overlay = secondaryBitmap;
            if (main == null || main.isRecycled()) {
                canvas.drawRect(target, pagePaint);
            } else if (main.getWidth() > canvas.getMaximumBitmapWidth() || main.getHeight() > canvas.getMaximumBitmapHeight()) {
                drawGrid(canvas, target, main);
            } else {
                canvas.drawBitmap(main, null, target, bitmapPaint);
            }
            // More than 25% enlargement counts as blurry. A 540 px image drawn 1200 px wide
            // passes, since 1200 > 675.
            if (main != null && !animatingIn && !animatingOut && target.width() > main.getWidth() * 1.25f) {
                // Enlarged beyond the page image: the sharper zoom tiles or PDF slices go on top.
                if (pdfHolder != null && pdfHolder.document != null) {
                    drawPdfSlices(canvas, x, y, scale);
                } else {
                    drawZoomTiles(canvas, x, y, scale);
                }
            }
            // The overlay goes after the tiles, so it stays on top of the sharper images.
            if (overlay != null && !overlay.isRecycled()) {
                canvas.drawBitmap(overlay, null, target, bitmapPaint);
            }
            if (page.annotations != null) {
                for (PageLabel label : page.annotations) {
                    label.draw(canvas, x, y, scale);
                }
            }
            drawSearchHits(canvas, x, y, scale);
            if (highlightedArticle != null && highlightedArticle.section == page) {
                // Article rects are in page units, so a rect at left 100 with scale 0.5 and x 20
                // starts at 70 px.
                for (Bounds bounds : highlightedArticle.rects) {
                    canvas.drawRect(x + bounds.left * scale, y + bounds.top * scale,
                            x + (bounds.left + bounds.width) * scale, y + (bounds.top + bounds.height) * scale, articlePaint);
                }
            }
            if (highlights && page.bounds != null) {
                // drawOverlays adds the page's own origin, so it gets the origin of the content.
                buildOverlays();
                if (bubbles == null) {
                    buildBubbles();
                }
                // With page.bounds.left 1000, scale 0.5 and x 20, the origin is −480, and a marker
                // at content x 1100 lands at 70 px.
                float originX = x - page.bounds.left * scale;
                float originY = y - page.bounds.top * scale;
                drawOverlays(canvas, originX, originY, scale);
                drawBubbles(canvas, originX, originY, scale);
            } else {
                // No marker rects from an earlier draw are kept while the markers are hidden.
                elementRects.clear();
            }
        }

        private void drawGrid(Canvas canvas, RectF target, Bitmap main) {
            // The grid is built once per layer, on a background thread. pendingTileLoad stays set
            // until a draw finds the tiles ready.
            if (tileGrid == null) {
                tileGrid = new TileLoader(BaseRenderView.this, page);
                pendingTileLoad = true;
                tileGrid.subscription = Observable.create(new TileGridLoader(tileGrid)).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new TileLoaderSubscriber(tileGrid));
            }
            Bitmap[][] tiles = tileGrid.tiles;
            // Until the grid arrives the page is drawn as a plain fill, even though the full image
            // exists.
            if (tiles == null) {
                canvas.drawRect(target, pagePaint);
                return;
            }
            pendingTileLoad = false;
            // Assumes three equal columns. With tileWidth 800 the grid is 2400 px, so a 1200 px
            // target gives a factor of 0.5 and 400 px per tile.
            float factor = target.width() / (tileGrid.tileWidth * 3);
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    Bitmap tile = tiles[row][column];
                    if (tile != null && !tile.isRecycled()) {
                        float left = target.left + column * tileGrid.tileWidth * factor;
                        float top = target.top + row * tileGrid.tileHeight * factor;
                        canvas.drawBitmap(tile, null, new RectF(left, top, left + tileGrid.tileWidth * factor, top + tileGrid.tileHeight * factor), bitmapPaint);
                    }
                }
            }
        }

        private void drawZoomTiles(Canvas canvas, float x, float y, float scale) {
            if (tileCache == null) {
                // Without a zooms folder or page bounds there are no tiles, and the enlarged page
                // image is all that is drawn.
                if (!page.issue.library.getZoomsDir().exists() || page.bounds == null) {
                    return;
                }
                tileCache = new TileCache(page);
                tileCache.listener = new TileCache.TileListener() {
                    @Override
                    public void onTilesReady() {
                        pendingTileLoad = false;
                        // postInvalidate can be called from any thread, so the listener works
                        // whichever thread reports the tiles.
                        postInvalidate();
                    }
                };
            }
            // The canvas expressed relative to the page's top left corner in view pixels;
            // TileRange picks the tiles covering it at this scale.
            RectF visible = new RectF(-x, -y, canvas.getWidth() - x, canvas.getHeight() - y);
            for (TileCache.Tile tile : tileCache.new TileRange(visible, scale)) {
                Bitmap bitmap = tile.bitmap;
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, new RectF(x + tile.bounds.left * scale, y + tile.bounds.top * scale,
                            x + tile.bounds.right * scale, y + tile.bounds.bottom * scale), bitmapPaint);
                } else if (!tile.loading) {
                    // Marked as loading before it is queued, so later draws in the meantime do not
                    // queue the same tile again.
                    tile.loading = true;
                    pendingTileLoad = true;
                    TileCache.getExecutor().execute(new TileLoadTask(tile));
                }
            }
        }

        private void drawPdfSlices(Canvas canvas, float x, float y, float scale) {
            if (pageRenderer == null) {
                return;
            }
            // The visible part in scaled page pixels, clipped to the page. With x −300, a canvas
            // 1080 wide and a page 2000 px wide, it spans 300 to 1380.
            Rect visible = new Rect((int) Math.max(0, -x), (int) Math.max(0, -y),
                    (int) Math.min(pageWidth(page) * scale, canvas.getWidth() - x), (int) Math.min(pageHeight(page) * scale, canvas.getHeight() - y));
            if (visible.isEmpty()) {
                return;
            }
            PageTile tile = new PageTile(page.pageNumber, scale, visible);
            PageTile rendered = pageRenderer.renderedTile;
            // Slices are drawn only for the same page and the exact same scale. During a pinch the
            // scale changes every frame, so old slices are not drawn at the wrong size.
            if (rendered != null && rendered.pageIndex == page.pageNumber && rendered.scale == scale) {
                for (TileSlice slice : rendered.slices) {
                    Bitmap bitmap = slice.bitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // slice.area is already in scaled page pixels, so it is only moved by the
                        // page origin and not scaled again.
                        canvas.drawBitmap(bitmap, x + slice.area.left, y + slice.area.top, bitmapPaint);
                    }
                }
            }
            // A new render is asked for only when the page, scale or visible rect differs from the
            // last request.
            if (!tile.equals(pageRenderer.requestedTile)) {
                pageRenderer.request(tile);
            }
        }

        private void drawSearchHits(Canvas canvas, float x, float y, float scale) {
            if (TextUtils.isEmpty(searchText)) {
                return;
            }
            // The word index is loaded lazily for each page and replaced when the layer's page no
            // longer matches.
            if (renderTask.indexLoader == null || renderTask.indexLoader.source != page) {
                renderTask.indexLoader = renderTask.new IndexLoader(page);
            }
            WordIndex index = renderTask.indexLoader.index;
            if (index == null) {
                // Nothing is drawn until the index has loaded.
                return;
            }
            HotspotMarker marker = new HotspotMarker();
            for (WordEntry word : index) {
                if (word.matchesQuery(searchText)) {
                    for (RectF rect : word.computeHighlightRects(searchText)) {
                        marker.drawFrame(canvas, new RectF(x + rect.left * scale, y + rect.top * scale, x + rect.right * scale, y + rect.bottom * scale), scale);
                    }
                }
            }
        }
    }

    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        // The gesture detector is skipped during a pinch, so the fingers' movement is not also
        // taken as a scroll or fling.
        if (!scaler.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && viewChanged) {
            viewChanged = false;
            if (readingMapListener != null) {
                readingMapListener.onReadingMapChanged();
            }
        }
        // Every touch is consumed, so events never pass to views behind this one.
        return true;
    }

    /**
     * The page under a point of the view, with the point in that page's units.
     */
    private Layer hitLayer(float x, float y, PointF pagePoint) {
        float scale = getScale();
        for (RenderLayer renderLayer : displayBox.layers) {
            Layer layer = (Layer) renderLayer;
            if (layer.page == null) {
                continue;
            }
            // The inverse of the draw mapping. With offsetX −540, scale 1.08 and a tap at 540, it
            // gives content x 1000, which is x 0 on a layer whose left is 1000.
            float px = (x - offsetX) / scale - layer.left;
            float py = (y - offsetY) / scale;
            // The edges count as inside, and the first matching layer wins.
            if (px >= 0 && px <= pageWidth(layer.page) && py >= 0 && py <= pageHeight(layer.page)) {
                pagePoint.set(px, py);
                return layer;
            }
        }
        return null;
    }

    private static Article articleAt(Page page, PointF point) {
        if (page.articles != null) {
            for (Article article : page.articles) {
                for (Bounds bounds : article.rects) {
                    // Coordinates are truncated to int, and the first article in page order whose
                    // rect contains the point wins.
                    if (bounds.toRect().contains((int) point.x, (int) point.y)) {
                        return article;
                    }
                }
            }
        }
        return null;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is what makes the detector report the later tap, scroll and
            // fling events.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            PointF point = new PointF();
            Layer layer = hitLayer(e.getX(), e.getY(), point);
            if (layer != null && listener != null && layer.page.bounds != null) {
                layer.buildOverlays();
                // Markers are in the coordinates of the content the page sits in.
                float px = point.x + layer.page.bounds.left;
                float py = point.y + layer.page.bounds.top;
                // 8 view pixels converted to content units; at scale 0.5 that is 16 units around
                // each marker.
                float slop = 8.0f / getScale();
                for (HotspotMarker marker : layer.overlays) {
                    RectF bounds = marker.getBounds();
                    // Hidden markers are skipped, so they cannot be tapped.
                    if (bounds != null && RenderLayer.isVisible(newspaperView, marker)
                            && new RectF(bounds.left - slop, bounds.top - slop, bounds.right + slop, bounds.bottom + slop).contains(px, py)) {
                        listener.onItemClicked(marker.getTag());
                        return true;
                    }
                }
            }
            if (listener != null) {
                listener.onCanvasTapped();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float from = zoom;
            float to;
            float focusX = e.getX();
            float focusY = e.getY();
            // Anything above 1.05 counts as zoomed and goes back to fit; a near-fitted view zooms
            // in.
            if (zoom > 1.05f) {
                to = 1.0f;
            } else {
                to = 2.0f;
                PointF point = new PointF();
                Layer layer = hitLayer(focusX, focusY, point);
                Article article = layer != null ? articleAt(layer.page, point) : null;
                Rect rect = article != null ? Article.boundingRect(article.rects) : null;
                if (PressReaderApplication.instance.getSettings().isSmartZoom() && rect != null && rect.width() > 0) {
                    // Smart zoom fits the tapped article's width to the view.
                    to = Math.max(1.0f, Math.min(MAX_ZOOM, getWidth() / (rect.width() * getFitScale())));
                    float scale = getScale();
                    // The focus moves to the article centre's current x, so zoomTo keeps that
                    // centre where it is on screen while the tap's y is kept.
                    focusX = offsetX + (layer.left + rect.exactCenterX()) * scale;
                }
            }
            // Zooming out uses the reset animation and the out-listener, and zooming in uses the
            // plain one with the in-listener.
            ZoomAnimation animation = to < from ? new ZoomResetAnimation(BaseRenderView.this, from, to) : new ZoomAnimation(from, to);
            animation.setFocus(focusX, focusY);
            animation.setAnimationListener(to < from ? new AnimatingOutListener(BaseRenderView.this) : new AnimatingInListener(BaseRenderView.this));
            animation.setDuration(250);
            startAnimation(animation);
            // Reported to readingMapListener when the finger lifts.
            viewChanged = true;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            PointF point = new PointF();
            Layer layer = hitLayer(e.getX(), e.getY(), point);
            Article article = layer != null ? articleAt(layer.page, point) : null;
            if (article != null && listener != null) {
                PointF location = layer.page.resolveTapPoint(article, point);
                float scale = getScale();
                // resolveTapPoint gives a point in page units, converted here to view pixels for
                // the menu.
                listener.onArticleContextMenu(article, new PointF(offsetX + (layer.left + location.x) * scale, offsetY + location.y * scale), 0);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // At fit zoom there is nothing to pan, but the slider is still hidden.
            if (zoom > 1.0f) {
                offsetX -= distanceX;
                offsetY -= distanceY;
                clampOffsets();
                viewChanged = true;
                invalidate();
            }
            if (listener != null) {
                listener.onSliderHidden(true, false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only fast, mostly sideways flings turn pages. Horizontal speed must be at least 1.5
            // times the vertical speed and at least four times the minimum fling speed.
            if (Math.abs(velocityX) < Math.abs(velocityY) * 1.5f || Math.abs(velocityX) < ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 4) {
                return false;
            }
            float width = contentWidth * getScale();
            // When zoomed in, a fling turns the page only from the edge of the content.
            boolean atLeftEdge = width <= getWidth() + 1 || offsetX >= -1;
            boolean atRightEdge = width <= getWidth() + 1 || offsetX <= getWidth() - width + 1;
            // A negative velocity is the finger moving left, which brings in the page on the
            // right.
            if (velocityX < 0 && atRightEdge) {
                return turnPage(true);
            }
            if (velocityX > 0 && atLeftEdge) {
                return turnPage(false);
            }
            return false;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is incremental, so it multiplies the current zoom; zoomTo
            // keeps the result between 1 and 4.
            zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            viewChanged = true;
            return true;
        }
    }

    /**
     * Zooms from one zoom level to another around a focus point of the view.
     */
    class ZoomAnimation extends Animation {
        private final float from;
        private final float to;
        private float focusX;
        private float focusY;

        ZoomAnimation(float from, float to) {
            this.from = from;
            this.to = to;
        }

        final void setFocus(float x, float y) {
            focusX = x;
            focusY = y;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear in the interpolated time. Each frame goes through zoomTo, which clamps, keeps
            // the focus point fixed and invalidates.
            zoomTo(from + (to - from) * interpolatedTime, focusX, focusY);
        }
    }

    // Keys

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastKeyEvent = event;
        int key = KeyCodeMapper.mapKeyCode(event);
        // The switch works on the mapped code, while the default handling still gets the raw
        // keyCode.
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Marker navigation comes first; left and right turn pages only when no marker
                // lies that way.
                if (moveSelection(key)) {
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return turnPage(key == KeyEvent.KEYCODE_DPAD_RIGHT) || super.onKeyDown(keyCode, event);
                }
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && listener != null) {
                    // Moving down past the last marker asks for the page slider.
                    listener.onSliderHidden(false, true);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                HotspotMarker selected = selectedMarker();
                if (selected == null) {
                    return super.onKeyDown(keyCode, event);
                }
                // Tracking is what lets the framework call onKeyLongPress if the key stays down.
                event.startTracking();
                // Key repeats are ignored, so one press posts at most one click.
                if (event.getRepeatCount() == 0) {
                    // A long press, seen before this runs, opens the context menu instead.
                    postDelayed(new ClickTargetRunnable(this, selected.getTag()), ViewConfiguration.getLongPressTimeout());
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        lastKeyEvent = event;
        HotspotMarker selected = selectedMarker();
        // Only a marker for an article on a shown page opens the menu, placed at the marker's top
        // left corner.
        if (selected != null && selected.getTag() instanceof Article && listener != null) {
            Layer layer = layerOf(((Article) selected.getTag()).section);
            if (layer != null) {
                float scale = getScale();
                RectF bounds = selected.getBounds();
                listener.onArticleContextMenu((Article) selected.getTag(),
                        new PointF(offsetX + (layer.left + bounds.left) * scale, offsetY + bounds.top * scale), 0);
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private HotspotMarker selectedMarker() {
        for (RenderLayer layer : displayBox.layers) {
            // moveSelection and showArticle clear every layer before selecting, so the first
            // selection found is the only one.
            if (layer.selectedElement instanceof HotspotMarker) {
                return (HotspotMarker) layer.selectedElement;
            }
        }
        return null;
    }

    /**
     * Moves the key focus to the nearest visible marker in the key's direction, across the shown
     * pages; false when there is none.
     */
    private boolean moveSelection(int key) {
        List<HotspotMarker> candidates = new ArrayList<HotspotMarker>();
        // Keyed by identity, so each shifted copy maps back to exactly its own marker and layer
        // whatever HotspotMarker's equals does.
        Map<HotspotMarker, HotspotMarker> originals = new IdentityHashMap<HotspotMarker, HotspotMarker>();
        Map<HotspotMarker, RenderLayer> owners = new IdentityHashMap<HotspotMarker, RenderLayer>();
        HotspotMarker current = null;
        for (RenderLayer renderLayer : displayBox.layers) {
            Layer layer = (Layer) renderLayer;
            if (layer.page == null || layer.page.bounds == null) {
                continue;
            }
            layer.buildOverlays();
            for (HotspotMarker marker : layer.overlays) {
                if (!RenderLayer.isVisible(newspaperView, marker)) {
                    continue;
                }
                // Shifted into the coordinates of the whole content, so pages side by side compare.
                RectF bounds = new RectF(marker.getBounds());
                // A marker at x 100 on a page with bounds.left 0, shown at layer.left 1000,
                // becomes x 1100, so it compares correctly with markers on the left page.
                bounds.offset(layer.left - layer.page.bounds.left, -layer.page.bounds.top);
                HotspotMarker shifted = new HotspotMarker(bounds, marker.kind, marker.getTag());
                candidates.add(shifted);
                originals.put(shifted, marker);
                owners.put(shifted, layer);
                if (marker == layer.selectedElement) {
                    current = shifted;
                }
            }
        }
        PageFinder finder = new PageFinder(candidates);
        // Without a current selection the closest marker is chosen; otherwise the nearest one in
        // the key's direction.
        PageItem next = current == null ? finder.findClosest() : finder.findNearest(current,
                key == KeyEvent.KEYCODE_DPAD_LEFT, key == KeyEvent.KEYCODE_DPAD_RIGHT,
                key == KeyEvent.KEYCODE_DPAD_UP, key == KeyEvent.KEYCODE_DPAD_DOWN);
        if (next == null) {
            return false;
        }
        for (RenderLayer layer : displayBox.layers) {
            layer.selectedElement = null;
        }
        // The selection is put on the original marker, since the shifted copies exist only for
        // this search.
        owners.get(next).selectedElement = originals.get(next);
        if (next.getTag() instanceof Article && listener != null) {
            listener.onArticleSelected((Article) next.getTag());
        }
        invalidate();
        return true;
    }

    // Page images

    /**
     * A request to draw part of a page at a scale: the page number, the scale, the visible part in
     * scaled page pixels and the slices drawn for it.
     */
    static final class PageTile {
        final int pageIndex;
        final float scale;
        final Rect rect;
        final List<TileSlice> slices = new ArrayList<TileSlice>();
        /**
         * Written on the UI thread and read by the render thread, hence volatile.
         */
        volatile boolean done;

        PageTile(int pageIndex, float scale, Rect rect) {
            this.pageIndex = pageIndex;
            this.scale = scale;
            this.rect = rect;
            // One slice covers the whole visible rect. Full-page requests with a null rect have no
            // slices.
            if (rect != null) {
                slices.add(new TileSlice(new Rect(rect)));
            }
        }

        /**
         * True once a newer request replaced this one.
         */
        boolean isDone() {
            return done;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PageTile)) {
                return false;
            }
            PageTile other = (PageTile) obj;
            // The scale is compared exactly, so any change in zoom makes a different request.
            // hashCode uses the same three fields, which keeps it consistent with equals.
            return other.pageIndex == pageIndex && other.scale == scale && (rect == null ? other.rect == null : rect.equals(other.rect));
        }

        @Override
        public int hashCode() {
            return pageIndex * 31 + Float.floatToIntBits(scale) + (rect != null ? rect.hashCode() : 0);
        }
    }

    static final class TileSlice {
        /**
         * renderSlice narrows it to the part actually rendered, which is where drawPdfSlices
         * places the bitmap.
         */
        Rect area;
        volatile Bitmap bitmap;

        TileSlice(Rect area) {
            this.area = area;
        }
    }

    /**
     * Renders the visible part of a zoomed PDF page off the UI thread; the latest request wins.
     */
    static final class PageRenderer {
        final BaseRenderView renderView;
        /**
         * requestedTile is the last request. activeTile is the same, but stopRendering and release
         * clear it so running renders count as no longer visible.
         */
        volatile PageTile requestedTile;
        volatile PageTile currentTile;
        volatile PageTile renderedTile;
        volatile PageTile activeTile;
        private final PublishSubject<PageTile> requests = PublishSubject.create();
        private final Subscription subscription;
        private Bitmap scratch;

        PageRenderer(BaseRenderView renderView) {
            this.renderView = renderView;
            // onBackpressureLatest keeps only the newest request while the computation thread is
            // busy, so a fast pan skips the frames in between.
            subscription = requests.onBackpressureLatest().observeOn(Schedulers.computation()).subscribe(new PageRenderSubscriber(this));
        }

        void request(PageTile tile) {
            PageTile previous = requestedTile;
            if (previous != null) {
                // Marks the replaced request so a render still working on it can see isDone and
                // stop.
                previous.done = true;
            }
            activeTile = tile;
            requestedTile = tile;
            requests.onNext(tile);
        }

        boolean isTileVisible(PageTile tile) {
            return tile != null && tile.equals(activeTile);
        }

        /**
         * A bitmap of the view's size, reused between renders.
         */
        synchronized Bitmap createTileBitmap(int width, int height) {
            if (width <= 0 || height <= 0) {
                return null;
            }
            // The bitmap is reused while the size stays the same. A new size recycles the old one,
            // and an out-of-memory error leaves null.
            if (scratch == null || scratch.getWidth() != width || scratch.getHeight() != height) {
                if (scratch != null) {
                    scratch.recycle();
                }
                try {
                    scratch = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    scratch = null;
                }
            }
            return scratch;
        }

        /**
         * Renders the tile's visible part of the page into the bitmap.
         */
        boolean prepareTile(PageTile tile, Bitmap bitmap) {
            ImageLoader holder = renderView.pdfHolder;
            if (holder == null || holder.document == null) {
                return false;
            }
            // Cleared to the page colour first, so areas the PDF leaves blank match the page fill.
            bitmap.eraseColor(renderView.pagePaint.getColor());
            return holder.document.renderPageSliceToBitmap(bitmap, tile.pageIndex, tile.rect.left, tile.rect.top,
                    Math.min(tile.rect.width(), bitmap.getWidth()), Math.min(tile.rect.height(), bitmap.getHeight()), tile.scale, tile.scale);
        }

        /**
         * Copies the slice's part of the rendered area out of the bitmap; the slice is clipped to
         * the page.
         */
        static Bitmap renderSlice(TileSlice slice, Bitmap bitmap, Rect rect, int pageWidth, int pageHeight) {
            Rect area = new Rect(slice.area);
            // Kept to the rendered rect and the page. For a slice of 0,0–1200,1900, a rect of
            // 300,0–1380,1920, a 2000 × 2800 page and a 1080 × 1920 bitmap, the area becomes
            // 300,0–1200,1900 and is copied from 0,0 at 900 × 1900.
            if (!area.intersect(rect) || !area.intersect(0, 0, pageWidth, pageHeight)) {
                return null;
            }
            area.right = Math.min(area.right, rect.left + bitmap.getWidth());
            area.bottom = Math.min(area.bottom, rect.top + bitmap.getHeight());
            if (area.isEmpty()) {
                return null;
            }
            try {
                Bitmap result = Bitmap.createBitmap(bitmap, area.left - rect.left, area.top - rect.top, area.width(), area.height());
                // Updated only when the copy succeeds, so a failed slice keeps its requested area.
                slice.area = area;
                return result;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        void release() {
            subscription.unsubscribe();
            activeTile = null;
        }
    }

    /**
     * A page background too large to draw at once, cut into a 3x3 grid.
     */
    static final class TileLoader {
        final BaseRenderView renderView;
        final Page page;
        /**
         * Written by the loading thread and read in drawGrid, hence volatile. It stays null until
         * all tiles are ready.
         */
        volatile Bitmap[][] tiles;
        volatile int tileWidth;
        volatile int tileHeight;
        Subscription subscription;

        TileLoader(BaseRenderView renderView, Page page) {
            this.renderView = renderView;
            this.page = page;
        }

        void release() {
            if (subscription != null) {
                subscription.unsubscribe();
            }
            Bitmap[][] grid = tiles;
            // Nulled before recycling, so a draw that reads it afterwards finds no grid rather
            // than recycled bitmaps.
            tiles = null;
            if (grid != null) {
                for (Bitmap[] row : grid) {
                    for (Bitmap tile : row) {
                        if (tile != null) {
                            tile.recycle();
                        }
                    }
                }
            }
        }
    }
}
