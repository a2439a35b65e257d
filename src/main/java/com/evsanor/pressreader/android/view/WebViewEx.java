/*
 * A WebView that can fade its content through a vertical alpha mask. While transparency is on, the
 * view is non-empty and it is not scrolled, the page is rendered into a reusable offscreen bitmap.
 * That bitmap is composited through a gradient onto the real canvas; in every other case drawing
 * is left to WebView. Touches also stop ancestors from intercepting the gesture.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 *	WebView with transparency support
 **/
public class WebViewEx extends WebView {

	/**
	 * Defaults to false, meaning plain WebView drawing.
	 */
	private boolean transparent;
	private Paint paint = new Paint();
	/**
	 * Both bitmaps are kept across frames and reused while the canvas size stays the same.
	 */
	private Bitmap scratchBitmap;
	private Bitmap contentBitmap;

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	public void setTransparent(boolean value) {
		transparent = value;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keeps parent scroll containers from taking over gestures that start on the page.
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// The masked path runs only at scroll origin, with content drawn into a canvas-sized
		// bitmap at (0, 0).
		if (transparent && canvas.getWidth() > 0 && canvas.getHeight() > 0
				&& getScrollX() == 0 && getScrollY() == 0) {

			contentBitmap = obtainBitmap(contentBitmap, canvas);
			scratchBitmap = obtainBitmap(scratchBitmap, canvas);

			Canvas contentCanvas = new Canvas(contentBitmap);
			super.onDraw(contentCanvas);

			Bitmap bmp = contentBitmap;
			Bitmap xfereBitmap = scratchBitmap;
			// The reused scratch bitmap is cleared each frame so earlier pixels do not show
			// through.
			xfereBitmap.eraseColor(0);

			Shader[] shaders = { new BitmapShader(bmp, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP),
					new LinearGradient(0, 0, 0, bmp.getHeight(), 	// Use gradient for drawing with transparency
							Color.parseColor("#F5FFFFFF"),
							Color.parseColor("#FFFFFFFF"),
							Shader.TileMode.CLAMP) };
			// DST_IN keeps the content pixels scaled by the gradient's alpha, slightly translucent
			// at the top and fully opaque at the bottom.
			paint.setShader(new ComposeShader(shaders[0], shaders[1], PorterDuff.Mode.DST_IN));

			Canvas xfereCanvas = new Canvas(xfereBitmap);
			xfereCanvas.drawPaint(paint);
			canvas.drawBitmap(xfereBitmap, 0, 0, null);
		} else {
			// Drops the content bitmap reference; it is recreated if transparency returns.
			contentBitmap = null;
			super.onDraw(canvas);
		}
	}

	/**
	 * Reuses prev only when it is unrecycled and matches the canvas size exactly; otherwise
	 * allocates ARGB_8888, whose alpha channel the mask needs.
	 */
	private static Bitmap obtainBitmap(Bitmap prev, Canvas source) {
		if (prev != null && !prev.isRecycled()
				&& prev.getWidth() == source.getWidth()
				&& prev.getHeight() == source.getHeight())
			return prev;

		return Bitmap.createBitmap(source.getWidth(), source.getHeight(),
				Bitmap.Config.ARGB_8888);
	}

}
