/*
 * Splash activity for this build: it hides the slogan, colours the root view from config, and sets
 * the logo overlay from a named drawable, stretching it when the config asks. The image and
 * stretching are applied again on each configuration change. Whatever class is requested, the next
 * screen is LocalStore.
 */
package com.evsanor.pressreader.android.se;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.SplashActivity;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.R;

public class Main extends SplashActivity {
	
	private AppConfig settings;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = (AppConfig) PressReaderApplication.instance.getAppConfig();
        
        findViewById(R.id.slogan).setVisibility(View.GONE);
        
        View view = findViewById(R.id.main_root_view);
        // A blank logoBackgroundColor falls back to fully transparent. A non-blank value must be a
        // colour string that Color.parseColor accepts, or it throws IllegalArgumentException.
        view.setBackgroundColor(Color.parseColor(ParseUtils.isBlank(settings.logoBackgroundColor) ? "#00000000" : settings.logoBackgroundColor));
        
        handleDeepLink();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	handleDeepLink();
    }
    
	private void handleDeepLink() {
		// getIdentifier returns 0 when no drawable of that name exists, so splash_screen is
		// preferred and splash_logo is the fallback. With neither, logoOverlay keeps its current
		// image.
		int imageResource = getResources().getIdentifier("splash_screen", "drawable", PressReaderApplication.instance.getPackageName());	
		if (imageResource != 0){
			Drawable res = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), imageResource));
			logoOverlay.setImageDrawable(res);
		} else {
			imageResource = getResources().getIdentifier("splash_logo", "drawable", PressReaderApplication.instance.getPackageName());	
			if (imageResource != 0){
				Drawable res = new BitmapDrawable(BitmapFactory.decodeResource(
						getResources(), imageResource));
				logoOverlay.setImageDrawable(res);
			} 
		}
		
		if (settings.stretchSplashScreen) {
			// The overlay fills its parent, while FIT_CENTER keeps the image's aspect ratio.
			ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			
			logoOverlay.setLayoutParams(params);
			logoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
			logoOverlay.setAdjustViewBounds(true);
		}
	}

	@Override
	public final Intent createIntentForClass(String className) {
		// className is not consulted; the intent always targets LocalStore.
		return new Intent(PressReaderApplication.instance, LocalStore.class);
	}
}
