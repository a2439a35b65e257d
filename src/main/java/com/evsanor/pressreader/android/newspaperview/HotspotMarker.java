/*
 * Marks a tappable region of a page and draws its highlight. Kind 1 draws a rounded fill, kind 3
 * hands drawing to the media item, kind 2 uses a search-style nine-patch shadow, and every other
 * kind uses the plain shadow. Bounds stay in unscaled page coordinates and are mapped to canvas
 * coordinates at render time. The payload is returned as the tag, and equality and hash code both
 * follow the bounds alone.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.layout.MediaItem;

public final class HotspotMarker implements PageItem {
    private static final Paint highlightPaint;
    private static final Rect shadowPadding;
    private static final NinePatchDrawable shadowDrawable;
    private static final NinePatchDrawable searchShadowDrawable;
    private static final Rect searchPadding;
    /**
     * RenderLayer creates kind 0 for article titles, 1 for links and 3 for media items. The
     * no-argument constructor gives 2.
     */
    final int kind;
    /**
     * Must be non-null before render, isWithin, equals or hashCode are called.
     */
    RectF bounds;
    Object payload;

    @Override
    public final RectF getBounds() {
        return this.bounds;
    }

    public HotspotMarker(RectF bounds, int kind, Object payload) {
        this.bounds = bounds;
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Leaves bounds and payload null; both must be set before the marker is used.
     */
    public HotspotMarker() {
        this.kind = 2;
    }

    @Override
    public final RectF render(Canvas canvas, float x, float y, float scale, boolean selected) {
        // Maps page bounds to the canvas, e.g. left 100 at scale 2 with x -50 gives 150. drawFrame
        // may clamp this rectangle in place, and the result is what gets returned.
        RectF rectF = new RectF((this.bounds.left * scale) + x, (this.bounds.top * scale) + y, (this.bounds.right * scale) + x, (this.bounds.bottom * scale) + y);
        drawFrame(canvas, rectF, scale);
        // A selected marker gets an extra 3px grey outline on top of its frame.
        if (selected) {
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f);
            canvas.drawRect(rectF, paint);
        }
        return rectF;
    }

    public final void drawFrame(Canvas canvas, RectF rectF, float f) {
        NinePatchDrawable ninePatchDrawable;
        Rect rect;
        // Kind 3 casts the payload to MediaItem, so kind 3 markers need a MediaItem payload.
        if (this.kind == 1) {
            // For kind 1, both the corner radius and the allowed overshoot are 3 × scale; at scale
            // 2 that is 6px. Clamping to the canvas plus this margin keeps far off-screen edges
            // just outside view.
            f *= 3.0f;
            if (rectF.left < (-f)) {
                rectF.left = -f;
            }
            if (rectF.top < (-f)) {
                rectF.top = -f;
            }
            if (rectF.right > ((float) canvas.getWidth()) + f) {
                rectF.right = ((float) canvas.getWidth()) + f;
            }
            if (rectF.bottom > ((float) canvas.getHeight()) + f) {
                rectF.bottom = ((float) canvas.getHeight()) + f;
            }
            // Skips drawing when clamping leaves an empty or inverted rectangle, as happens for a
            // hotspot lying wholly past one canvas edge.
            if (rectF.width() > 0.0f && rectF.height() > 0.0f) {
                canvas.drawRoundRect(rectF, f, f, highlightPaint);
            }
        } else if (this.kind == 3) {
            ((MediaItem) this.payload).drawInRect(canvas, f, rectF, searchPadding);
        } else {
            // Each drawable is paired with the padding read from that same drawable, so the shadow
            // frames the area outside the hotspot.
            if (this.kind != 2) {
                ninePatchDrawable = shadowDrawable;
            } else {
                ninePatchDrawable = searchShadowDrawable;
            }
            if (this.kind != 2) {
                rect = shadowPadding;
            } else {
                rect = searchPadding;
            }
            // Grow by the nine-patch padding, then clamp to the canvas plus that padding
            rectF.left -= (float) rect.left;
            rectF.right += (float) rect.right;
            rectF.top -= (float) rect.top;
            rectF.bottom += (float) rect.bottom;
            // Clamps edges to the canvas extended by the padding. For example, with left padding 5
            // an edge at -40 becomes -5, so only the shadow rim can fall off-screen.
            if (rectF.left < ((float) (-rect.left))) {
                rectF.left = (float) (-rect.left);
            }
            if (rectF.top < ((float) (-rect.top))) {
                rectF.top = (float) (-rect.top);
            }
            if (rectF.right > ((float) canvas.getWidth()) + ((float) rect.right)) {
                rectF.right = ((float) canvas.getWidth()) + ((float) rect.right);
            }
            if (rectF.bottom > ((float) canvas.getHeight()) + ((float) rect.bottom)) {
                rectF.bottom = ((float) canvas.getHeight()) + ((float) rect.bottom);
            }
            if (rectF.width() > 0.0f && rectF.height() > 0.0f) {
                // The bounds are truncated to whole pixels for the drawable.
                ninePatchDrawable.setBounds((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                ninePatchDrawable.draw(canvas);
            }
        }
    }

    @Override
    public final boolean isWithin(RectF region, float scale) {
        // Compares the scaled bounds with a region in the same scaled coordinates; x and y offsets
        // are already removed by the caller.
        return new RectF(this.bounds.left * scale, this.bounds.top * scale, this.bounds.right * scale, this.bounds.bottom * scale).intersect(region);
    }

    @Override
    public final Object getTag() {
        return this.payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof HotspotMarker) {
            return ((HotspotMarker) obj).bounds.equals(this.bounds);
        }
        // Any non-marker falls back to identity comparison, which yields false.
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        // Kept consistent with equals, which compares bounds only.
        return this.bounds.hashCode();
    }

    static {
        // Reads each nine-patch's padding once into the shared padding rectangles.
        highlightPaint = new Paint();
        highlightPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.highlight_link));
        shadowPadding = new Rect();
        shadowDrawable = (NinePatchDrawable) PressReaderApplication.instance.getResources().getDrawable(R.drawable.shadow);
        shadowDrawable.getPadding(shadowPadding);
        searchPadding = new Rect();
        searchShadowDrawable = (NinePatchDrawable) PressReaderApplication.instance.getResources().getDrawable(R.drawable.shadow_search);
        searchShadowDrawable.getPadding(searchPadding);
    }
}
