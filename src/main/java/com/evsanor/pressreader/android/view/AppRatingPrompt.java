/*
 * Handles the three buttons of an app-rating dialog. Each button stores a different rate-ask value
 * in settings: 1 for rate, 2 for later and 3 for never. The rate button also opens the app's store
 * listing. The listeners keep the AppRatingPrompt only to reach its Context for startActivity.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evsanor.pressreader.android.PressReaderApplication;

public final class AppRatingPrompt {
    public final Context context;
    
    public AppRatingPrompt(Context context) {
        this.context = context;
    }
    
    public static final class RateClickListener implements DialogInterface.OnClickListener {
        final AppRatingPrompt prompt;
        public RateClickListener(AppRatingPrompt prompt) {
            this.prompt = prompt;
        }
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The choice is saved before launching, so it is kept even if both launch attempts
            // fail.
            PressReaderApplication.instance.getSettings().setRateAsk(1);
            final AppRatingPrompt appPrompt = prompt;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + PressReaderApplication.instance.getPackageName()));
            // The market scheme is tried first. If no activity handles it, startActivity throws
            // and the https listing page is opened instead. A failure of that second launch
            // propagates to the caller.
            try {
                appPrompt.context.startActivity(intent);
            } catch (Throwable t) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + PressReaderApplication.instance.getPackageName()));
                appPrompt.context.startActivity(intent);
            }
        }
    }
    
    public static final class LaterClickListener implements DialogInterface.OnClickListener {
        final AppRatingPrompt prompt;
        public LaterClickListener(AppRatingPrompt prompt) {
            this.prompt = prompt;
        }
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            PressReaderApplication.instance.getSettings().setRateAsk(2);
        }
        
    }
    
    public static final class NeverClickListener implements DialogInterface.OnClickListener {
        final AppRatingPrompt prompt;
        public NeverClickListener(AppRatingPrompt prompt) {
            this.prompt = prompt;
        }
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            PressReaderApplication.instance.getSettings().setRateAsk(3);
        }
    }

}
