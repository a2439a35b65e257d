/*
 * Decides which of two tips, not yet seen, the newspaper page view shows and places them.
 * updateContent rebuilds trackedItems and drops the smart-flow switch tip when smart flow is off.
 * For the highlight tip it picks the largest element rectangle on the displayed render layers and
 * stores it in the view's pageBounds, dropping that tip when none is found. bindContent relies on
 * the trackedItems and pageBounds left by updateContent to show each tip and place the highlight
 * tip. canShow blocks tips while an article is shown or the host flag is set.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.newspaperview.RenderLayer;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

final class SmartFlowTooltipController extends ToolTipController {
    final NewspaperView newspaperView;

    SmartFlowTooltipController(NewspaperView newspaperView, Activity activity, View anchor) {
        super(activity, anchor);
        this.newspaperView = newspaperView;
    }

    @Override
    protected final void updateContent() {
        // Both are reset each time, so a rectangle found on previously shown pages is never
        // reused.
        this.trackedItems.clear();
        this.newspaperView.pageBounds = null;
        PressReaderApplication.instance.getSettings();
        List list = this.trackedItems;
        String[] strArr = new String[2];
        strArr[0] = "newspaper_view_switch_smartflow_invisibility";
        strArr[1] = "newspaper_view_highlight_invisibility";
        // Adds whichever of the two tip keys have not been seen yet.
        AppPreferences.addUnseenTips(list, strArr);
        if (!NewspaperView.isSmartFlowEnabled(this.newspaperView)) {
            this.trackedItems.remove("newspaper_view_switch_smartflow_invisibility");
        }
        // The rectangle search runs only when the highlight tip is still tracked and the issue has
        // pages with articles.
        if (this.trackedItems.contains("newspaper_view_highlight_invisibility") && this.newspaperView.issue.articleList != null && this.newspaperView.issue.articleList.hasPagesWithArticles()) {
            this.newspaperView.getActiveRenderView().invalidate();
            // Pick the largest element rectangle on the displayed pages as the highlight target
            for (RenderLayer renderLayer : this.newspaperView.getActiveRenderView().getDisplayBox().getLayers()) {
                if (renderLayer != null) {
                    for (RectF rectF : renderLayer.elementRects) {
                        // Rectangles are compared by area and a tie keeps the earlier one: 100x50
                        // (5000) is replaced by 80x80 (6400) but not by 50x100 (5000).
                        if (this.newspaperView.pageBounds == null || (this.newspaperView.pageBounds.width() * this.newspaperView.pageBounds.height() < rectF.width() * rectF.height())) {
                            this.newspaperView.pageBounds = rectF;
                        }
                    }
                }
            }
        }
        // The highlight tip is removed when no rectangle was found or the issue, its article list
        // or its article pages are missing.
        if (this.newspaperView.pageBounds == null || this.newspaperView.issue == null || this.newspaperView.issue.articleList == null || !this.newspaperView.issue.articleList.hasPagesWithArticles()) {
            this.trackedItems.remove("newspaper_view_highlight_invisibility");
        }
    }

    @Override
    protected final void bindContent(View root) {
        // The window view's size bounds the area where tips may be placed.
        View view = this.newspaperView.findViewById(R.id.newspaperview_window);
        ToolTipView tipsSwitch = (ToolTipView) root.findViewById(R.id.tipsSwitch);
        ToolTipView tipsHighlight = (ToolTipView) root.findViewById(R.id.tipsHighlight);
        tipsSwitch.getTextView().setText(R.string.tips_newspaperview_switch);
        tipsHighlight.getTextView().setMaxWidth(DisplayUtils.dpToPx(300));
        tipsHighlight.getTextView().setText(this.newspaperView.getString(R.string.tips_newspaperview_highlight) + "\n" + this.newspaperView.getString(R.string.tips_newspaperview_long_tap));
        // Each tip view is shown only if its key is still tracked after updateContent.
        tipsSwitch.setVisibility(this.trackedItems.contains("newspaper_view_switch_smartflow_invisibility") ? View.VISIBLE : View.GONE);
        tipsHighlight.setVisibility(this.trackedItems.contains("newspaper_view_highlight_invisibility") ? View.VISIBLE : View.GONE);
        int dimensionPixelOffset = this.newspaperView.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        Rect rect = new Rect();
        // Top is the action bar height less 5 dp: with a 112 px bar at density 2 it is 112 - 10 =
        // 102.
        rect.top = (int) (((float) dimensionPixelOffset) - (DisplayUtils.density * 5.0f));
        rect.left = 0;
        rect.right = view.getWidth();
        // Bottom is the window height less the slider's bottom margin and 44 dp: 1800 px, margin 0
        // and density 2 give 1800 - 88 = 1712.
        rect.bottom = (int) (((float) view.getHeight()) - (((FrameLayout.LayoutParams) this.newspaperView.pageSlider.getLayoutParams()).bottomMargin + (DisplayUtils.density * 44.0f)));
        if (NewspaperView.isImmersiveFullscreen()) {
            // In immersive fullscreen a further 25 dp is taken off, so 1712 becomes 1712 - 50 =
            // 1662 at density 2.
            rect.bottom = (int) (((float) rect.bottom) - (25.0f * DisplayUtils.density));
        }
        List arrayList = new ArrayList();
        tipsSwitch.setArrowVisibility(true, false, false, true);
        // A 120 dp square at the bottom-left of the area goes to placeTip: with bottom 1712 at
        // density 2 it is (0, 1472, 240, 1712).
        arrayList.add(new Rect(0, (int) (((float) rect.bottom) - (120.0f * DisplayUtils.density)), (int) (DisplayUtils.density * 120.0f), rect.bottom));
        if (this.newspaperView.pageBounds != null) {
            // The highlight tip is placed only when a rectangle was found; its float edges are
            // truncated to ints.
            tipsHighlight.placeTip(arrayList, new Rect((int) this.newspaperView.pageBounds.left, (int) this.newspaperView.pageBounds.top, (int) this.newspaperView.pageBounds.right, (int) this.newspaperView.pageBounds.bottom), rect);
        }
    }

    @Override
    public final boolean canShow() {
        // An open article or the host flag blocks tips before the superclass is asked.
        if (this.newspaperView.isArticleShown()) {
            return false;
        }
        if (hasHostFlag()) {
            return false;
        }
        return super.canShow();
    }
}
