/*
 * Shows an issue's download status as a round icon drawn by a private drawable set as the icon
 * view's background. That drawable paints from this view's state, progress and darkBackground
 * fields. setState and setBackgroundViewVisibility invalidate the icon only when a value really
 * changes. Paints and icons are static and are built from PressReaderApplication.instance, which
 * must exist when the class loads. The icon drawables are shared by all instances, and draw resets
 * their bounds each time.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class NewspaperDownloadProgress extends RelativeLayout {

	/**
	 * Width of the white ring around the Stopped and Downloading circles, 2 density units.
	 */
	private static final float strokeWidth;
	static {
		strokeWidth = 2f * DisplayUtils.density;
	}

	private final static Paint accentPaint = new Paint();
	static {
		accentPaint.setAntiAlias(true);
		accentPaint.setColor(PressReaderApplication.instance.getResources()
		        .getColor(R.color.pressreader_main_green));
		accentPaint.setStyle(Paint.Style.FILL);
	}

	private final static Paint shadowPaint = new Paint();
	static {
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(0xff000000);
		shadowPaint.setStyle(Paint.Style.FILL);
	}

	private final static Paint backgroundPaint = new Paint();
	static {
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(PressReaderApplication.instance.getResources()
		        .getColor(R.color.pressreader_main_background));
		backgroundPaint.setStyle(Paint.Style.FILL);
	}

	private final static Paint whitePaint = new Paint();
	static {
		whitePaint.setAntiAlias(true);
		whitePaint.setColor(0xffffffff);
		whitePaint.setStyle(Paint.Style.FILL);
	}

	private final static Drawable downloadIcon;
	static {
		downloadIcon = PressReaderApplication.instance
		        .getResources().getDrawable(
		                R.drawable.ic_download);
	}

	private final static Drawable checkIcon;
	static {
		checkIcon = PressReaderApplication.instance
		        .getResources().getDrawable(
		                R.drawable.ic_check);
	}

	private final static Drawable cloudIcon;
	static {
		cloudIcon = PressReaderApplication.instance
		        .getResources().getDrawable(
		                R.drawable.i_cloud);
	}

	private View backgroundView;

	public enum State {
		None, Stopped, Downloading, Cloud, Ready
	}

	/**
	 * None draws nothing; progress is a percentage read only in the Downloading state.
	 */
	private State state = State.None;
	private int progress;
	private boolean darkBackground;

	private View iconView;

	public NewspaperDownloadProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(
		        R.layout.newspaper_download_progress, this);

		TypedValue value = new TypedValue();
		// Uses the theme's selectableItemBackground so the whole control shows standard touch
		// feedback.
		getContext().getTheme().resolveAttribute(
		        android.R.attr.selectableItemBackground, value, true);
		setBackgroundResource(value.resourceId);

		iconView = findViewById(R.id.downloadIcon);
		backgroundView = findViewById(R.id.backgroundView);

		iconView.setBackgroundDrawable(new ProgressDrawable());
	}

	public void setBackgroundViewVisibility(boolean visible) {
		// INVISIBLE keeps the view's space. The inner circle is black while the view is visible
		// and uses the main background color otherwise.
		backgroundView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (darkBackground != visible) {
			darkBackground = visible;
			iconView.invalidate();
		}
	}

	public void setState(State state, int progress) {
		// repaint if needed
		boolean update = false;
		// state must be non-null, because equals is called on it.
		if (!state.equals(this.state)) {
			this.state = state;
			update = true;
		}
		if (this.progress != progress) {
			this.progress = progress;
			update = true;
		}
		if (update) {
			iconView.invalidate();
		}

	}

	private final class ProgressDrawable extends Drawable {
		private float innerSize;

		@Override
		public void draw(Canvas canvas) {

			canvas.drawColor(Color.TRANSPARENT);

			if (state.equals(State.None)) {
				return;
			}

			// Radius follows the canvas width: a 92 px canvas gives radius 20, a 40 px circle.
			int radius = (int) (canvas.getWidth() / 4.6f);

			if (state.equals(State.Ready)) {
				canvas.drawCircle(canvas.getWidth() / 2.0f,
				        canvas.getHeight() / 2.0f, radius, accentPaint);

				// The icon is the diameter minus dpToPx(2) on each side. Its height keeps the
				// drawable's intrinsic aspect ratio, and setBounds centres it on the canvas.
				int size = radius * 2 - DisplayUtils.dpToPx(2) * 2;
				int h = (int) (checkIcon.getIntrinsicHeight() * size * 1.0f / checkIcon
				        .getIntrinsicWidth());

				checkIcon.setBounds(
						(int) ((canvas.getWidth() - size) / 2f),
						(int) ((canvas.getHeight() - h) / 2f),
				        (int) ((canvas.getWidth() - size) / 2f + size),
				        (int) ((canvas.getHeight() - h) / 2f + h));
				checkIcon.draw(canvas);
			}
			else if (state.equals(State.Stopped)) {
				canvas.drawCircle(canvas.getWidth() / 2.0f,
				        canvas.getHeight() / 2.0f, radius, whitePaint);
				// A filled circle smaller by strokeWidth covers the white one, leaving only a
				// white ring.
				canvas.drawCircle(canvas.getWidth() / 2.0f,
				        canvas.getHeight() / 2.0f, radius - strokeWidth,
				        darkBackground ? shadowPaint : backgroundPaint);

				int size = radius * 2 - DisplayUtils.dpToPx(2) * 2;

				int h = (int) (downloadIcon.getIntrinsicHeight() * size * 1.0f / downloadIcon
				        .getIntrinsicWidth());

				downloadIcon.setBounds(
						(int) ((canvas.getWidth() - size) / 2f),
						(int) ((canvas.getHeight() - h) / 2f),
				        (int) ((canvas.getWidth() - size) / 2f + size),
				        (int) ((canvas.getHeight() - h) / 2f + h));
				downloadIcon.draw(canvas);
			}
			else if (state.equals(State.Cloud)) {

				// The cloud has no circle and is 1.2 times the diameter: radius 20 gives 48 px.
				int size = (int) (radius * 2 * 1.2f);

				int h = (int) (cloudIcon.getIntrinsicHeight() * size * 1.0f / cloudIcon
				        .getIntrinsicWidth());

				cloudIcon.setBounds(
						(int) ((canvas.getWidth() - size) / 2f),
						(int) ((canvas.getHeight() - h) / 2f),
				        (int) ((canvas.getWidth() - size) / 2f + size),
				        (int) ((canvas.getHeight() - h) / 2f + h));
				cloudIcon.draw(canvas);
			}
			else if (state.equals(State.Downloading)) {

				canvas.drawCircle(canvas.getWidth() / 2.0f,
				        canvas.getHeight() / 2.0f, radius, whitePaint);

				if (progress > 0 && state.equals(State.Downloading)) {
					// The accent wedge starts at -90 degrees, the top, and sweeps clockwise.
					// Progress 25 gives 25 * 360 / 100 = 90 degrees. The inner circle drawn next
					// covers its middle, so only a progress ring shows.
					canvas.drawArc(
							new RectF(canvas.getWidth() / 2f - radius,
									canvas.getHeight() / 2f - radius,
									canvas.getWidth() / 2f + radius,
									canvas.getHeight() / 2f + radius), -90,
					        (progress * 360) / 100.0f, true, accentPaint);
				}
				canvas.drawCircle(canvas.getWidth() / 2.0f,
				        canvas.getHeight() / 2.0f, radius - strokeWidth,
				        darkBackground ? shadowPaint : backgroundPaint);

				// innerSize is half the side of the centre stop square, one sixth of the diameter:
				// radius 20 gives about 6.67, a square about 13.3 px across.
				innerSize = (radius * 2) / 6.0f;

				canvas.drawRect(canvas.getWidth() / 2.0f - innerSize,
				        canvas.getHeight() / 2.0f - innerSize,
				        canvas.getWidth() / 2.0f + innerSize,
				        canvas.getHeight() / 2.0f + innerSize,
				        whitePaint);

			}
		}

		/**
		 * Alpha and color filters are ignored; the static paints fix every color.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 0;
		}
	}
}
