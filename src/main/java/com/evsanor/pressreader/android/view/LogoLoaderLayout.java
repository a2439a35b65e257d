/*
 * Inflates a logo image and a progress bar, then renders the logo drawable into a bitmap whose
 * width is the image view's layout width and whose height keeps the drawable's aspect ratio. The
 * two setters switch each part's visibility.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

public class LogoLoaderLayout extends LinearLayout {
	private ImageView logoImage;
	private ProgressBar logoProgress;

	public LogoLoaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater logoLoaderLayoutInflater = LayoutInflater.from(context);
		logoLoaderLayoutInflater.inflate(R.layout.logoloader, this);
		// In edit mode the children are not looked up, so both fields stay null.
		if (isInEditMode()) {
			return;
		}

		logoImage = (ImageView) findViewById(R.id.logoImage);
		logoProgress = (ProgressBar) findViewById(R.id.logoProgress);

		Drawable mainLogoDrawable = PressReaderApplication.instance.getResources().getDrawable(R.drawable.logo_loader);
		// Needs a fixed positive width in the layout; MATCH_PARENT and WRAP_CONTENT are negative,
		// and Bitmap.createBitmap rejects sizes below one.
		int width = logoImage.getLayoutParams().width;
		// For example, width 200 and a 400 × 100 drawable give a 200 × 50 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(width, (int)( mainLogoDrawable.getIntrinsicHeight() * width * 1.f / mainLogoDrawable.getIntrinsicWidth()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap); 
		mainLogoDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		mainLogoDrawable.draw(canvas);
		logoImage.setImageBitmap(bitmap);

	}

	public void setLogoVisibility(int visibility) {
		logoImage.setVisibility(visibility);
	}

	public void setLogoProgressVisibility(int visibility) {
		logoProgress.setVisibility(visibility);
	}
}
