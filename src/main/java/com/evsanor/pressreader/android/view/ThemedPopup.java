/*
 * A modal ListPopupWindow that can only be built through create. create wraps the context in the
 * light app theme, so the list is styled from it. The content width is capped at the smaller of
 * the display width and 320 dp. The popup is shifted up by the action bar height.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

public final class ThemedPopup extends ListPopupWindow {

    public static ThemedPopup create(Context context) {
    	ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.Theme_Pressreader_Light);
    	return new ThemedPopup(themedContext);
    }

    private ThemedPopup(Context context) {
        super(context);
        setModal(true);
        Display display = ((WindowManager) PressReaderApplication.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A display narrower than 320 dp uses its full width; otherwise the width is exactly 320
        // dp in pixels.
        int width = Math.min(display.getWidth(), DisplayUtils.dpToPx(320));
        
        setContentWidth(width);
        // A negative offset moves the popup up by one action bar height.
        setVerticalOffset(-PressReaderApplication.instance.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
    }
    
    @Override
    public final void show() {
        // Any error from showing is printed and swallowed, so show returns normally even if the
        // popup could not appear.
        try {
            super.show();
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }
}
