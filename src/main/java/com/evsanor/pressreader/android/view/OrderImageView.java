/*
 * ImageView for an issue cover drawn over a shadow background. It starts invisible with a 200 ×
 * 200 placeholder in the main background colour. Setting a bitmap makes it visible, notifies the
 * listener at once and again 100 ms later after a new layout pass, and then reveals the title
 * layout. On layout it lines up the title layout and hot-zone logo with the image area inside the
 * shadow padding, and in MATRIX scale type setFrame scales the drawable to that inner width.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

public class OrderImageView extends ImageView {
	public interface OrderImageViewListener {
		public void onImageChanged(final OrderImageView imageView);
	}

	private OrderImageViewListener listener;	
	/**
	 * Assigned by callers; its layout params must be RelativeLayout.LayoutParams for onLayout's
	 * casts.
	 */
	public OrderImageTitleLayout titleLayout;
	private OrderHotZoneLogo hotZoneLogo;
	/**
	 * Latest placeholder, compared by identity in isPlaceholder.
	 */
	private Bitmap emptyBitmap;
	/**
	 * Shadow drawable padding, read once in the constructor and used by onLayout.
	 */
	private final Rect padding = new Rect();

	public OrderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.INVISIBLE);
		PressReaderApplication.instance.getResources().getDrawable(R.drawable.issue_shadow).getPadding(padding);
		setBackgroundResource(R.drawable.issue_shadow);
		// Calls the superclass directly, skipping the override, so the view stays invisible and no
		// listener is notified for the first placeholder.
		super.setImageBitmap(createEmptyBitmap(200, 200));
	}

	public void setListener(OrderImageViewListener listener) {
		this.listener = listener;
	}

	public void setHotZoneLogo(final OrderHotZoneLogo hotZoneLogo) {
		this.hotZoneLogo = hotZoneLogo;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setVisibility(View.VISIBLE);
		super.setImageBitmap(bm);
		requestLayout();
		if (listener != null) {
			listener.onImageChanged(this);
		}
		// The second notification comes after the requested layout has had time to run; the cast
		// assumes the context is an Activity.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (((Activity)getContext()).isFinishing()) return;
				requestLayout();
				if (titleLayout != null) {
					titleLayout.setVisibility(View.VISIBLE);
				}
				if (listener != null) {
					listener.onImageChanged(OrderImageView.this);
				}
			}
		}, 100);
	}

	@Override
	public void invalidate() {
		// The download indicator is redrawn along with the image.
		super.invalidate();
		if (titleLayout != null && titleLayout.getDownloadProgress() != null) {
			titleLayout.getDownloadProgress().invalidate();
		}
	}

	private Bitmap createEmptyBitmap(int width, int height) {
		// Each call replaces emptyBitmap, so only the newest placeholder counts in isPlaceholder.
		emptyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(emptyBitmap);
		canvas.drawColor(PressReaderApplication.instance.getResources().getColor(R.color.pressreader_main_background));
		return emptyBitmap;
	}


	public void setEmptyImage(int w, int h) {
		setImageBitmap(createEmptyBitmap(w,h));
	}

	public OrderImageTitleLayout getOrderImageTitleLayout() {
		return titleLayout;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// For example, left 10, width 300 and padding 8 on each side give leftMargin 18 and width
		// 284.
		if (changed) {
			final int width = right - left;
			if(width > 0) {
				if (titleLayout != null) {
					((RelativeLayout.LayoutParams)titleLayout.getLayoutParams()).leftMargin = (left + padding.left);
					((RelativeLayout.LayoutParams)titleLayout.getLayoutParams()).width = width - (padding.left + padding.right);
					titleLayout.requestLayout();
				}

				if (hotZoneLogo != null){
					((RelativeLayout.LayoutParams)hotZoneLogo.getLayoutParams()).leftMargin = (left + padding.left);
					((RelativeLayout.LayoutParams)hotZoneLogo.getLayoutParams()).width = width - (padding.left+ padding.right);
					hotZoneLogo.requestLayout();
				}
			}
		}
	}

	/**
	 * True for no drawable, a bitmap drawable with no bitmap, or the current placeholder; any
	 * other drawable type returns false.
	 */
	public final boolean isPlaceholder() {
		final Drawable drawable = getDrawable();
		if (drawable == null) {
			return true;
		} else if (drawable instanceof BitmapDrawable) {
			final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			return (bitmap == null || (emptyBitmap != null && ((BitmapDrawable)drawable).getBitmap() == emptyBitmap));
		}
		return false;
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// For example, frame width 320 with padding 10 on each side gives w 300; a 600-wide
		// drawable is scaled by 0.5 on both axes from the top-left corner.
		if(getScaleType() == ScaleType.MATRIX && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
			// scale the image so its width fits inside the shadow padding
			final Rect padding = new Rect();
			PressReaderApplication.instance.getResources().getDrawable(R.drawable.issue_shadow).getPadding(padding);
			final float w = (r - l - padding.left - padding.right);
			final Matrix matrix = getImageMatrix();
			matrix.setScale(w / getDrawable().getIntrinsicWidth(), w / getDrawable().getIntrinsicWidth(), 0, 0);
			setImageMatrix(matrix);
		}
		return super.setFrame(l, t, r, b);
	}
}
