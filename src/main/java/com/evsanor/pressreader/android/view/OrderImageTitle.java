/*
 * Draws an optional title strip across the bottom of the view: a 44 dp band filled with a resource
 * colour, and the title laid out by a StaticLayout, centred vertically in the band and inset 7 dp
 * from the left. Both paints are static and shared by every instance.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class OrderImageTitle extends View {
	/**
	 * Built once in the static block; a change to either paint shows in every instance.
	 */
	private static final Paint backgroundPaint;
	private static final TextPaint textPaint;
	private StaticLayout titleLayout;

	public OrderImageTitle(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
	}

	static {
		// The static block reads resources through PressReaderApplication.instance, so that must
		// be set before this class is first used.
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.newspaper_item_view_title_bg));
		backgroundPaint.setStyle(Paint.Style.FILL);
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.parseColor("#CDC7C7"));

		// Text size is 13 sp on tablets and 10 sp otherwise.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.isTablet() ? 13: 10, PressReaderApplication.instance.getResources().getDisplayMetrics()));
	}
	
	public void setTitle(final String title) {
		// A null or empty title leaves no layout, so onDraw draws nothing.
		titleLayout = null;
		if (!TextUtils.isEmpty(title)) {
			// Lines wrap at 320 dp whatever the view's own width is.
			titleLayout = new StaticLayout(title, textPaint, DisplayUtils.dpToPx(320), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		}
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (titleLayout != null) {
			final Rect bounds = new Rect(0,0, canvas.getWidth(), canvas.getHeight());
			canvas.drawRect(0, bounds.height() - getTitleHeight(), bounds.width(), bounds.height(), backgroundPaint);
			final int saveCount = canvas.save();
			// For example, at density 1 with view height 200 and text height 20, the text starts
			// at y = 200 - 44 + (44 - 20) / 2 = 168.
			canvas.translate(7 * DisplayUtils.density, bounds.height() - getTitleHeight() + (getTitleHeight() - titleLayout.getHeight()) / 2.f);
			titleLayout.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	private float getTitleHeight() {
		return DisplayUtils.dpToPx(44);
	}
}
