/*
 * Draws a small rounded bubble holding an article number above the right end of the article's
 * first title rectangle. The bubble is painted once into a cached bitmap and redrawn from that
 * cache until the scale changes. Its colour comes from one of two static paints, chosen by
 * comparing two article fields. As a page item it is culled with isWithin, drawn with render and
 * matched to other bubbles by its anchor rectangle.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Article;

public final class CommentBubble implements PageItem {
    private static final TextPaint textPaint = new TextPaint();
    private static final Paint likePaint = new Paint();
    private static final Paint hatePaint;
    /**
     * Anchor in unscaled page coordinates. The constructor reads the first title rectangle, so a
     * title with no rectangles throws there.
     */
    final RectF anchorRect;
    /**
     * Cached drawing, rebuilt when scale or count differs from lastScale and lastCount.
     */
    Bitmap bubbleBitmap;
    final Article comment;
    private final int count;
    private int lastCount;
    private float lastScale;

    public CommentBubble(Article article) {
        this.comment = article;
        // The number shown is the article's pageSpan; zero makes render draw nothing.
        this.count = article.pageSpan;
        this.anchorRect = new RectF(article.title.rects.get(0).toRect());
    }

    @Override
    public final RectF render(Canvas canvas, float x, float y, float scale, boolean selected) {
        // render returns null on every path, so bubbles never add hit rectangles to the caller's
        // list.
        if (this.count == 0) {
            return null;
        }
        if (this.lastScale != scale || this.lastCount != this.count || this.bubbleBitmap == null) {
            // Padding and pointer grow with scale, but text never shrinks below 13 units. With
            // density 2 and scale 1, padding is 8px, pointer 4px and text 26px; at scale 0.5 the
            // text stays 26px.
            float padding = 4.0f * scale * DisplayUtils.density;
            float pointer = padding / 2.0f;
            float textSize = Math.max(13.0f, scale * 13.0f) * DisplayUtils.density;
            String countText = String.valueOf(this.count);
            textPaint.setTextSize(textSize);
            Rect rect = new Rect();
            textPaint.getTextBounds(countText, 0, countText.length(), rect);
            // Widens narrow text bounds so the bubble body is at least as wide as it is tall.
            if (rect.width() < rect.height()) {
                rect.right = rect.left + rect.height();
            }
            // Size is the text plus padding on each side, plus the pointer height below. For
            // example, 20×20 text with padding 8 and pointer 4 gives a 36×40 bubble.
            RectF rectF = new RectF(0.0f, 0.0f, ((float) rect.width()) + (padding * 2.0f), (((float) rect.height()) + (2.0f * padding)) + pointer);
            // Recycles the old bitmap before allocating its replacement.
            if (this.bubbleBitmap != null) {
                this.bubbleBitmap.recycle();
                this.bubbleBitmap = null;
            }
            try {
                this.bubbleBitmap = Bitmap.createBitmap((int) Math.ceil((double) rectF.width()), (int) Math.ceil((double) rectF.height()), Bitmap.Config.ARGB_8888);
                // lastScale and lastCount are recorded only after allocation succeeds. After an
                // OutOfMemoryError the bitmap stays null, so the next render tries again.
                this.lastScale = scale;
                this.lastCount = this.count;
                Canvas bubbleCanvas = new Canvas(this.bubbleBitmap);
                // Rounded bubble with a small pointer at the bottom centre
                Path path = new Path();
                path.addRoundRect(new RectF(0.0f, 0.0f, rectF.width(), rectF.height() - pointer), pointer, pointer, Path.Direction.CCW);
                path.moveTo(rectF.width() / 2.0f, rectF.height());
                path.lineTo((rectF.width() / 2.0f) - pointer, rectF.height() - pointer);
                path.lineTo((rectF.width() / 2.0f) + pointer, rectF.height() - pointer);
                path.lineTo(rectF.width() / 2.0f, rectF.height());
                path.close();
                // hatePaint is used when columnIndex exceeds lastPage, and likePaint otherwise.
                bubbleCanvas.drawPath(path, this.comment.columnIndex > this.comment.lastPage ? hatePaint : likePaint);
                // The text paint is centre-aligned, so x is the bubble's middle; the baseline sits
                // padding plus text height below the top.
                bubbleCanvas.drawText(countText, rectF.width() / 2.0f, padding + ((float) rect.height()), textPaint);
                bubbleCanvas.save();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        }
        // Scales the anchor and offsets it by x and y. The bubble is centred horizontally on the
        // anchor's right edge, with its bottom (the pointer tip) on the anchor's top edge.
        canvas.drawBitmap(this.bubbleBitmap, (x + (this.anchorRect.right * scale)) - ((float) (this.bubbleBitmap.getWidth() / 2)), (this.anchorRect.top * scale) + y - ((float) this.bubbleBitmap.getHeight()), null);
        return null;
    }

    @Override
    public final boolean isWithin(RectF region, float scale) {
        // intersect changes only the temporary rectangle, never anchorRect.
        return new RectF(this.anchorRect.left * scale, this.anchorRect.top * scale, this.anchorRect.right * scale, this.anchorRect.bottom * scale).intersect(region);
    }

    @Override
    public final Object getTag() {
        return this.comment;
    }

    @Override
    public final RectF getBounds() {
        return this.anchorRect;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two bubbles are equal when their anchor rectangles are equal, whatever their articles.
        if (obj instanceof CommentBubble) {
            return this.anchorRect.equals(((CommentBubble) obj).anchorRect);
        }
        return false;
    }

    static {
        // Runs once, on first use of the class, and needs the application instance and its
        // resources to be available by then.
        likePaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.comment_bubble_like));
        likePaint.setAntiAlias(true);
        hatePaint = new Paint();
        hatePaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.comment_bubble_hate));
        hatePaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
}
