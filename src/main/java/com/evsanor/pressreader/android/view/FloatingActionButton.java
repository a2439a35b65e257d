/*
 * An ImageButton that draws itself as a circular floating action button with a ring and shadow.
 * init reads the normal and pressed colors, size and icon from XML attributes, derives the circle
 * and overall sizes, and calls updateDrawable. updateDrawable stacks a background shadow drawable,
 * a pressed-aware circle, a bitmap ring with gradients, and the icon inset into the circle into
 * one background. onMeasure forces the view to the square totalSize. setIconDrawable changes the
 * icon and rebuilds the whole stack.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.evsanor.pressreader.android.R;

public class FloatingActionButton extends ImageButton {
    /**
     * 50%-alpha white and black, used as the middle stops of the two ring gradients.
     */
    private static final int lightShadowColor = Color.argb(128, 255, 255, 255);
    private static final int darkShadowColor = Color.argb(128, 0, 0, 0);
    int colorPressed;
    int colorNormal;
    private float buttonSize;
    private float shadowRadius;
    private float shadowOffset;
    private int iconResId;
    private int totalSize;
    private int fabSize;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Defaults apply when no attributes are given, and the same values are passed below as
        // fallbacks for attributes that are missing.
        colorNormal = getColorCompat(R.color.white);
        colorPressed = getColorCompat(R.color.grey_8);
        iconResId = 0;
        fabSize = 0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, 0, 0);
            if (a != null) {
                try {
                    colorNormal = a.getColor(R.styleable.FloatingActionButton_fab_colorNormal,
                            getColorCompat(R.color.white));
                    colorPressed = a.getColor(R.styleable.FloatingActionButton_fab_colorPressed,
                            getColorCompat(R.color.grey_8));
                    // 0 selects the normal dimensions and background; any other value selects the
                    // mini ones.
                    fabSize = a.getInt(R.styleable.FloatingActionButton_fab_size, 0);
                    iconResId = a.getResourceId(R.styleable.FloatingActionButton_fab_icon, 0);
                }
                finally {
                    a.recycle();
                }
            }
        }

        buttonSize = getDimen(fabSize == 0 ? R.dimen.fab_size_normal : R.dimen.fab_size_mini);
        shadowRadius = getDimen(R.dimen.fab_shadow_radius);
        shadowOffset = getDimen(R.dimen.fab_shadow_offset);
        // The button plus the shadow radius on each side; for example, 112 px with a radius of 8
        // gives 128. Every bitmap layer is created at this size so the layers line up.
        totalSize = (int) (buttonSize + (shadowRadius * 2));

        updateDrawable();
    }

    private int getColorCompat(int resId) {
        return getResources().getColor(resId);
    }

    private float getDimen(int resId) {
        return getResources().getDimension(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are overridden, so the view is always exactly totalSize square.
        setMeasuredDimension(totalSize, totalSize);
    }

    private void updateDrawable() {

        float circleInsetHorizontal = this.shadowRadius;
        // The circle is raised by shadowOffset, leaving shadowRadius-shadowOffset above it and
        // shadowRadius+shadowOffset below; with a radius of 8 and an offset of 3, that is 5 px
        // above and 11 px below.
        float circleInsetTop = this.shadowRadius - this.shadowOffset;

        RectF circleRect = new RectF(circleInsetHorizontal, circleInsetTop, circleInsetHorizontal + buttonSize,
                circleInsetTop + buttonSize);

        // Layers are drawn bottom to top: the size-specific background, the circle, the ring
        // bitmap and the icon.
        Drawable[] layers = new Drawable[4];
        layers[0] = getResources().getDrawable(fabSize == 0 ? R.drawable.fab_bg_normal : R.drawable.fab_bg_mini);

        StateListDrawable listDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching state set and the empty set matches anything,
        // so the pressed entry must come first.
        listDrawable.addState(new int[] { android.R.attr.state_pressed }, createCircleDrawable(circleRect, colorPressed));
        listDrawable.addState(new int[] {}, createCircleDrawable(circleRect, colorNormal));

        layers[1] = listDrawable;

        Bitmap stroke = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.ARGB_8888);
        Canvas strokeCanvas = new Canvas(stroke);

        float strokeWidth = getDimen(R.dimen.fab_stroke_width);

        // The outer oval straddles the circle's edge; the highlight oval is inset by half the
        // stroke width, so its stroke lies just inside the edge.
        RectF strokeRect = new RectF(circleRect.left - strokeWidth / 2, circleRect.top - strokeWidth / 2,
                circleRect.right + strokeWidth / 2, circleRect.bottom + strokeWidth / 2);

        RectF highlightRect = new RectF(circleRect.left + strokeWidth / 2, circleRect.top + strokeWidth / 2,
                circleRect.right - strokeWidth / 2, circleRect.bottom - strokeWidth / 2);

        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);
        // A faint black outline, at alpha 5 out of 255.
        strokePaint.setAlpha(5);
        strokeCanvas.drawOval(strokeRect, strokePaint);

        // Transparent at the top, darkening toward the bottom, drawn at alpha 10 over the inner
        // ring.
        strokePaint.setShader(new LinearGradient(highlightRect.centerX(), highlightRect.top,
                highlightRect.centerX(), highlightRect.bottom, new int[] { 0x00000000, darkShadowColor, 0xFF000000 },
                new float[] { 0.0f, 0.8f, 1.0f }, Shader.TileMode.CLAMP));
        strokePaint.setAlpha(10);
        strokeCanvas.drawOval(highlightRect, strokePaint);

        // White at the top, fading to transparent by the bottom, drawn at alpha 204 as the top
        // highlight.
        strokePaint.setShader(new LinearGradient(highlightRect.centerX(), highlightRect.top,
                highlightRect.centerX(), highlightRect.bottom, new int[] { 0xFFFFFFFF, lightShadowColor, 0x00000000 },
                new float[] { 0.0f, 0.2f, 1.0f }, Shader.TileMode.CLAMP));
        strokePaint.setAlpha(204);
        strokeCanvas.drawOval(highlightRect, strokePaint);

        Resources r = getResources();
        layers[2] = new BitmapDrawable(r, stroke);
        layers[3] = getIconDrawable();

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        float iconSize = getDimen(R.dimen.fab_icon_size);
        // Centers the icon in the circle. With a button of 112 and an icon of 48 the offset is 32,
        // so the left inset is shadowRadius+32 and the bottom inset is
        // shadowRadius+shadowOffset+32, matching the circle's raised position.
        float iconOffset = (buttonSize - iconSize) / 2;

        int leftIconOffset = (int) (shadowRadius + iconOffset);
        int topIconOffset = (int) (circleInsetTop + iconOffset);
        int rightIconOffset = leftIconOffset;
        int bottomIconOffset = (int) (shadowRadius + shadowOffset + iconOffset);

        layerDrawable.setLayerInset(3, leftIconOffset, topIconOffset, rightIconOffset, bottomIconOffset);

        setBackgroundCompat(layerDrawable);
    }

    /**
     * Without an icon, a transparent drawable keeps the layer count at four, so setLayerInset(3,
     * ...) still targets a layer.
     */
    Drawable getIconDrawable() {
        if (iconResId != 0) {
            return getResources().getDrawable(iconResId);
        }
        else {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    public void setIconDrawable(int resId) {
        this.iconResId = resId;
        updateDrawable();
    }

    private Drawable createCircleDrawable(RectF circleRect, int color) {

        // The bitmap covers the full totalSize, so the circle's coordinates match those of the
        // other layers.
        Bitmap output = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        canvas.drawOval(circleRect, paint);

        return new BitmapDrawable(getResources(), output);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setBackgroundCompat(Drawable drawable) {
        // setBackground exists from API 16 (Jelly Bean); older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        }
        else {
            setBackgroundDrawable(drawable);
        }
    }
}
