/*
 * Watches the window's global layout to notice the soft keyboard opening or closing while the
 * article panel is visible. It measures how much of the root view lies outside the visible frame
 * and acts only when that amount changes. Above a third of the root height it asks the article
 * page's script for the active element position; otherwise it resets the panel's top to the action
 * bar height.
 */
package com.evsanor.pressreader.android;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final NewspaperView newspaperView;
    /**
     * Hidden height last acted on; starting at 0 means a first layout with nothing hidden does
     * nothing.
     */
    int previousKeyboardHeight;

    KeyboardLayoutListener(NewspaperView newspaperView) {
        this.newspaperView = newspaperView;
        this.previousKeyboardHeight = 0;
    }

    @Override
    public final void onGlobalLayout() {
        Rect rect = new Rect();
        View decorView = this.newspaperView.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        int rootHeight = decorView.getRootView().getHeight();
        // Example: a root 1920 px tall with a visible frame 1000 px tall gives 920; since 920 >
        // 640, the keyboard branch runs.
        int height = rootHeight - (rect.bottom - rect.top);
        if (height != this.previousKeyboardHeight && this.newspaperView.articleView.getVisibility() == View.VISIBLE) {
            // More than a third of the screen hidden means the soft keyboard is open
            if (height > rootHeight / 3) {
                this.newspaperView.articleView.getArticleController().runJavaScript("jwindow.getResults('updateActiveControl', TextViewAPI.getActiveElemetPosition())");
            } else {
                this.newspaperView.articleView.setTop(this.newspaperView.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
            }
            // Updated only while the article panel is visible, so a change made while it is hidden
            // is handled at the next layout after it shows.
            this.previousKeyboardHeight = height;
        }
    }
}
