/*
 * Base for a layer that draws one page. It holds the page's bitmaps, builds hotspot overlays and
 * comment bubbles from the page layout, and draws those items on a canvas. setDocument switches
 * pages through release, which cancels indexing, recycles both bitmaps and drops overlays and
 * bubbles. buildOverlays then builds the overlays once, while buildBubbles rebuilds every time.
 * drawOverlays and drawBubbles share drawElements, which offsets by the page bounds, culls hidden
 * or off-canvas items and, for overlays only, records the drawn rectangles. Subclasses supply the
 * view, page loading, element drawing and the RGB_565 choice that loadBitmaps follows when
 * converting and merging.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evsanor.pressreader.android.AuthBaseActivity;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Bounds;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.MediaItem;
import com.evsanor.pressreader.android.core.layout.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class RenderLayer {
    /**
     * Null until buildOverlays runs; release clears it and sets it back to null.
     */
    public List<HotspotMarker> overlays;
    public ConcurrentLinkedQueue<CommentBubble> bubbles;
    public Page page;
    protected PageIndexer renderTask;
    protected volatile float scale = 1.0f;
    /**
     * Canvas rectangles of the overlays drawn in the latest drawOverlays pass, cleared at the
     * start of each pass.
     */
    public final List<RectF> elementRects = new ArrayList();
    protected volatile Bitmap mainBitmap;
    protected volatile Bitmap secondaryBitmap;
    /**
     * Drawn with the selected outline. Matching uses equals, so any marker with the same bounds
     * counts as selected.
     */
    PageItem selectedElement;

    public abstract NewspaperView getView();

    public abstract void loadPage(BaseRenderView.PageTile pageTile);

    abstract void drawElement(Canvas canvas, float x, float y, float scale, boolean highlights);

    protected abstract boolean usesRgb565();

    protected RenderLayer() {
        this.renderTask = new PageIndexer(null);
    }

    public final void buildOverlays() {
        // Builds only once per page: a non-null list, even an empty one, blocks rebuilding until
        // release. A page with no articles, links or media keeps an empty list.
        if (this.overlays == null && this.page != null) {
            boolean isRestricted = PressReaderApplication.instance.getAppConfig().isRestrictedMode();
            this.overlays = new ArrayList();
            if (this.page.articles != null && this.page.articles.size() > 0
                    || this.page.links != null && this.page.links.size() > 0
                    || this.page.mediaRegions != null && this.page.mediaRegions.size() > 0) {
                if (this.page.articles != null) {
                    for (Article article : this.page.articles) {
                        if (!(article.title == null || article.title.rects == null || article.title.rects.size() <= 0)) {
                            for (Bounds rect : article.title.rects) {
                                // Adds one kind 0 marker per title rectangle, so a title spanning
                                // several rectangles yields several markers tagged with the same
                                // article.
                                this.overlays.add(new HotspotMarker(new RectF(rect.toRect()), 0, article));
                            }
                        }
                        if (!(article.toPageLink == null || article.toPageLink.rect == null)) {
                            // Each of the three optional article links becomes a kind 1 marker
                            // tagged with the link itself.
                            this.overlays.add(new HotspotMarker(article.toPageLink.rect.toRectF(1.0f), 1, article.toPageLink));
                        }
                        if (!(article.fromLink == null || article.fromLink.rect == null)) {
                            this.overlays.add(new HotspotMarker(article.fromLink.rect.toRectF(1.0f), 1, article.fromLink));
                        }
                        if (!(article.toLink == null || article.toLink.rect == null)) {
                            this.overlays.add(new HotspotMarker(article.toLink.rect.toRectF(1.0f), 1, article.toLink));
                        }
                    }
                }
                if (this.page.links != null && this.page.links.size() > 0) {
                    for (Link link : this.page.links) {
                        // Contact links are skipped when restricted; phone links also need telephony
                        if (isRestricted && (link.type.equalsIgnoreCase("Phone") || link.type.equalsIgnoreCase("Email") || link.type.equalsIgnoreCase("Url"))
                                || link.type.equalsIgnoreCase("Phone") && !DisplayUtils.hasTelephony) {
                            continue;
                        }
                        // A link with several rectangles gets one marker per rectangle, all tagged
                        // with the same link.
                        if (link.rects != null && link.rects.size() > 0) {
                            for (Bounds rect2 : link.rects) {
                                this.overlays.add(new HotspotMarker(new RectF(rect2.toRect()), 1, link));
                            }
                        }
                    }
                }
                // Media markers are added only while the network is connected. The check happens
                // at build time, so a later change in connection takes effect only after release
                // and a rebuild.
                if (NetworkUtils.isConnected() && this.page.mediaRegions != null) {
                    for (MediaItem mediaItem : this.page.mediaRegions) {
                        this.overlays.add(new HotspotMarker(new RectF(mediaItem.getLayoutRect().toRect()), 3, mediaItem));
                    }
                }
            }
        }
    }

    public final void buildBubbles() {
        // Always replaces the queue, so bubbles become empty when comments are disabled or the
        // page has no articles.
        this.bubbles = new ConcurrentLinkedQueue();
        if (this.page != null && PressReaderApplication.instance.getAppConfig().isCommentsEnabled() && this.page.articles != null && this.page.articles.size() > 0) {
            for (Article article : this.page.articles) {
                // Keeps only articles that satisfy what CommentBubble's constructor and render
                // need: a positive pageSpan and a non-null first title rectangle.
                if (article.pageSpan > 0 && article.title != null && article.title.rects != null && !article.title.rects.isEmpty() && article.title.rects.get(0) != null) {
                    this.bubbles.add(new CommentBubble(article));
                }
            }
        }
    }

    protected void setDocument(Page page) {
        // Resets when the page changes, or when the same page has lost both bitmaps. release nulls
        // page, so it is reassigned right after.
        if (this.page != page || (this.mainBitmap == null && this.secondaryBitmap == null)) {
            release();
            this.page = page;
        }
    }

    public void release() {
        // Cancels background indexing by setting a flag; it does not wait for the task to stop.
        if (this.renderTask != null && this.renderTask.indexLoader != null) {
            this.renderTask.indexLoader.cancelled = true;
        }
        this.selectedElement = null;
        if (this.mainBitmap != null) {
            this.mainBitmap.recycle();
            this.mainBitmap = null;
        }
        if (this.secondaryBitmap != null) {
            this.secondaryBitmap.recycle();
            this.secondaryBitmap = null;
        }
        if (this.overlays != null) {
            this.overlays.clear();
            this.overlays = null;
        }
        if (this.bubbles != null) {
            this.bubbles.clear();
            this.bubbles = null;
        }
        this.page = null;
    }

    // Without full access, comment bubbles and article title markers are hidden
    static boolean isVisible(AuthBaseActivity authBaseActivity, PageItem pageItem) {
        try {
            // Full access (allowAll or a subscription) shows every item. A null pointer anywhere
            // in the settings lookup hides the item instead of throwing.
            boolean z = PressReaderApplication.instance.getSettings().allowAll || PressReaderApplication.instance.getSettings().hasSubscriptions();
            if (z) {
                return true;
            }
            if (pageItem instanceof CommentBubble) {
                return false;
            }
            if (pageItem instanceof HotspotMarker) {
                if (((HotspotMarker) pageItem).kind == 0) {
                    return false;
                }
                // Without access, markers of any kind other than 0 stay visible.
                return true;
            }
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private void drawElements(Collection<? extends PageItem> collection, Canvas canvas, float x, float y, float scale, List<RectF> list) {
        if (list != null) {
            list.clear();
        }
        if (collection != null && !collection.isEmpty() && this.page != null) {
            // Moves the origin to the page's top-left on the canvas, e.g. page left 20 at scale 2
            // with x 10 gives x 50.
            x += this.page.bounds.left * scale;
            y += this.page.bounds.top * scale;
            // Visible area expressed in scaled page coordinates. With a 1080px-wide canvas and x
            // 50, it spans -50 to 1030 and is matched against bounds × scale in isWithin.
            RectF rectF = new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight());
            rectF.offset(-x, -y);
            for (PageItem pageItem : collection) {
                if (isVisible(getView(), pageItem) && pageItem.isWithin(rectF, scale)) {
                    // Only items that pass both visibility and the on-canvas test are rendered,
                    // and only non-null results are recorded.
                    RectF render = pageItem.render(canvas, x, y, scale, pageItem.equals(this.selectedElement));
                    if (list != null && render != null) {
                        list.add(render);
                    }
                }
            }
        }
    }

    protected final void drawOverlays(Canvas canvas, float x, float y, float scale) {
        drawElements(this.overlays, canvas, x, y, scale, this.elementRects);
    }

    protected final void drawBubbles(Canvas canvas, float x, float y, float scale) {
        // No list is passed, because bubble rendering returns no rectangles.
        drawElements(this.bubbles, canvas, x, y, scale, null);
    }

    protected final Bitmap[] loadBitmaps(int i) {
        // The loader yields two slots. A null result becomes two empty slots, so callers can
        // always index 0 and 1.
        Bitmap[] loadBitmaps = PageBitmapLoader.loadBitmaps(this.page.issue.library.getPagesDir(), i, usesRgb565());
        if (loadBitmaps == null) {
            return new Bitmap[2];
        }
        if (usesRgb565()) {
            // An OutOfMemoryError during conversion is swallowed, and the array is returned as far
            // as conversion got.
            try {
                // Replaces a non-RGB_565 first bitmap with an RGB_565 copy and recycles the
                // original.
                if (!(loadBitmaps[0] == null || loadBitmaps[0].getConfig() == Bitmap.Config.RGB_565)) {
                    Bitmap createBitmap = Bitmap.createBitmap(loadBitmaps[0].getWidth(), loadBitmaps[0].getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(createBitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    canvas.drawBitmap(loadBitmaps[0], 0.0f, 0.0f, paint);
                    loadBitmaps[0].recycle();
                    loadBitmaps[0] = createBitmap;
                }
                // When both bitmaps exist, the second is drawn over the first, scaled by the width
                // ratio (e.g. 2000/1000 gives 2×). It is then recycled and its slot set to null,
                // leaving a single merged bitmap in slot 0.
                if (loadBitmaps[0] != null && loadBitmaps[1] != null) {
                    Canvas canvas2 = new Canvas(loadBitmaps[0] != null ? loadBitmaps[0] : loadBitmaps[1]);
                    Matrix matrix = new Matrix();
                    if (loadBitmaps[0].getWidth() != loadBitmaps[1].getWidth()) {
                        float width = ((float) loadBitmaps[0].getWidth()) / ((float) loadBitmaps[1].getWidth());
                        matrix.postScale(width, width);
                    }
                    canvas2.drawBitmap(loadBitmaps[1], matrix, new Paint());
                    loadBitmaps[1].recycle();
                    loadBitmaps[1] = null;
                } else if (!(loadBitmaps[1] == null || loadBitmaps[1].getConfig() == Bitmap.Config.RGB_565)) {
                    Bitmap createBitmap2 = Bitmap.createBitmap(loadBitmaps[1].getWidth(), loadBitmaps[1].getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas3 = new Canvas(createBitmap2);
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.BLACK);
                    canvas3.drawBitmap(loadBitmaps[1], 0.0f, 0.0f, paint2);
                    loadBitmaps[1].recycle();
                    loadBitmaps[1] = createBitmap2;
                }
            } catch (OutOfMemoryError e) {
            }
        }
        return loadBitmaps;
    }
}
