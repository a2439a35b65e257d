/*
 * Slides a menu list partly off the left edge of a tablet screen by changing its left margin, and
 * shows a button that brings it back. setOffset moves the list as an offset changes, clamped so
 * that a strip the button's width stays on screen. hide resets the margin to zero and animates the
 * list back from where it was. Sliding works only on tablets, and updateVisibility also turns it
 * off when the list's adapter is empty, then passes the resulting menu width to the filter list's
 * adapter as an offset.
 */
package com.evsanor.pressreader.android.localstore;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ListAdapter;
import android.widget.RelativeLayout.LayoutParams;

import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.view.ListLayout;

public final class SlideOutController {
    public ListLayout listLayout;
    private View button;
    private ListLayout filterList;
    final LayoutMetrics provider;

    public interface OffsetListener {
        void onOffsetChanged(int offset);
    }

    /**
     * 44dp in pixels, the strip of list left on screen when it is collapsed.
     */
    private final int buttonWidth = (int) (44.0f * DisplayUtils.density);
    boolean enabled = DisplayUtils.isTablet();

    public SlideOutController(ListLayout listLayout, View button, LayoutMetrics provider, ListLayout filterList) {
        this.listLayout = listLayout;
        this.button = button;
        this.provider = provider;
        this.filterList = filterList;

        if (DisplayUtils.isTablet()) {
            listLayout.getLayoutParams().width = provider.getMenuItemWidth();
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }
    }

    // Slides the list back in if it is partly hidden and not animating
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.removeCallbacks(hideRunnable);

            LayoutParams lp = (LayoutParams) listLayout.getLayoutParams();
            Animation animation = listLayout.getAnimation();
            // Acts only when the list is partly off-screen and no animation is running, so it
            // neither restarts a slide nor moves a list that is wholly beyond the edge.
            if (lp.leftMargin < 0
                    && lp.leftMargin + lp.width >= 0
                    && (animation == null || animation.hasEnded())) {
                hide();
            }
        }
    };

    public void hide() {
        if (!enabled) {
            return;
        }
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.removeCallbacks(hideRunnable);
        // Drops any running animation so that the new slide starts from the current margin.
        listLayout.clearAnimation();

        button.setVisibility(View.INVISIBLE);

        int oldMargin = ((LayoutParams) listLayout.getLayoutParams()).leftMargin;
        // When the list is already in place, only the button is hidden.
        if (oldMargin == 0) {
            return;
        }

        ((LayoutParams) listLayout.getLayoutParams()).leftMargin = 0;
        listLayout.requestLayout();

        // The margin is already 0, so the animation first draws the list at its old margin and
        // moves it to 0 over 300ms, slowing as it ends.
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, oldMargin,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
        listLayout.setAnimation(animation);
    }

    public boolean showing = true;
    public void setOffset(int offset) {
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.removeCallbacks(hideRunnable);

        if (!enabled) {
            button.setVisibility(View.INVISIBLE);
            return;
        }
        int listWidth = provider.getMenuItemWidth();
        LayoutParams lp = (LayoutParams) listLayout.getLayoutParams();
        // Clamps the margin between the collapsed position and 0. For a list 300 wide at density 1
        // the range is -256 to 0, so an offset of -400 gives -256. The button then shows only when
        // the list is fully collapsed, since -256 + 300 - 44 is 0.
        int newMargin = Math.min(0, Math.max(offset, -listWidth + buttonWidth));
        if (lp.leftMargin != newMargin) {
            lp.leftMargin = newMargin;
            listLayout.requestLayout();
        }
        button.setVisibility(lp.leftMargin + listWidth - buttonWidth <= 0
                ? View.VISIBLE
                : View.INVISIBLE);
    }

    public void updateVisibility() {
        ListAdapter adapter = listLayout.getAdapter();
        if (adapter == null) {
            return;
        }

        // On a tablet, an empty adapter turns sliding off and hides the button.
        enabled = DisplayUtils.isTablet() && !adapter.isEmpty();
        if (!enabled && button != null) {
            button.setVisibility(View.INVISIBLE);
        }

        boolean visible = !adapter.isEmpty() && showing;
        listLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        adapter = filterList.getAdapter();
        if (adapter != null) {
            // The filter list is shifted by the menu width only when sliding is on and the menu is
            // showing, otherwise by 0. Its adapter must implement OffsetListener.
            int offset = enabled && showing? provider.getMenuItemWidth() : 0;
            ((OffsetListener) adapter).onOffsetChanged(offset);
        }
    }
}
